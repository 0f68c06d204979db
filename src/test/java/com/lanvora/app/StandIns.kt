package com.lanvora.app

import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.stubs.panel.PanelServer
import com.lanvora.stubs.speedtest.SpeedtestStubs
import com.lanvora.stubs.tmdb.TmdbStub
import com.lanvora.stubs.updates.UpdateHost
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the panel stand-in with the update host on [UpdateHost.PATH], TMDB on [TmdbStub.PATH] and the speed
 * test's services ([SpeedtestStubs.handlers]), points every fixed host the
 * app names (presets, update and announcement hosts) at them through `lanvora.hosts`, and starts
 * from no saved account. Order it before the compose rule so the setting is in place at launch.
 */
class StandInsRule : ExternalResource() {
    lateinit var base: String

    public override fun before() {
        base = PanelServer.start(extra = mapOf(UpdateHost.PATH to UpdateHost, TmdbStub.PATH to TmdbStub) + SpeedtestStubs.handlers)
        val updates = base + UpdateHost.PATH
        System.setProperty(
            "lanvora.hosts",
            "@PRESET_SUSHI=$base,@PRESET_PASSION=$base,updates.example=$updates," +
                "announcements.example=$updates,203.0.113.10=$updates,api.themoviedb.org=$base," + SpeedtestStubs.hosts(base),
        )
        runBlocking { UserPrefs.get(ApplicationProvider.getApplicationContext()).clearAllAccounts() }
    }

    public override fun after() {
        System.clearProperty("lanvora.hosts")
        PanelServer.stop()
    }
}
