/*
 * Checks the sport tracker's match-start notification end to end, driven by a panel whose short
 * EPG for stream 201 holds one match starting inSec seconds ahead. startTracker saves a demo
 * account, category 2 and the tracker switch, then calls SportTracker.startIfEnabled. The tests
 * poll the shadow NotificationManager with real sleeps, because the tracker runs on wall-clock
 * time. The server is stopped after each test.
 */
package com.lanvora.app.sport

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import com.lanvora.stubs.panel.PanelServer
import com.lanvora.stubs.panel.XtreamApi
import com.sun.net.httpserver.HttpHandler
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SportTrackerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each read fetches the shadow's current list of posted notifications.
     */
    private val notifications get() = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    @After fun stop() = PanelServer.stop()

    /** The panel, with channel 201's short EPG replaced by one match starting in [inSec] seconds. */
    private fun startTracker(on: Boolean, inSec: Long) {
        // Epoch seconds, as the EPG timestamps use. For example, with inSec = 8 the match starts 8
        // s from now and stops 6600 s (110 minutes) after that.
        val start = System.currentTimeMillis() / 1000 + inSec
        val api = HttpHandler { ex ->
            val p = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            // Only this action and stream get the custom listing. Every other request falls
            // through to XtreamApi.handle, whose second element is sent as the body.
            val body = if (p["action"] == "get_short_epg" && p["stream_id"] == "201") {
                // The listing carries titles Base64-encoded, so the plain title is encoded here.
                val title = Base64.getEncoder().encodeToString("Serie A: Inter - Milan".toByteArray())
                """{"epg_listings":[{"title":"$title","start_timestamp":"$start","stop_timestamp":"${start + 6600}"}]}"""
            } else XtreamApi.handle(p, PanelServer.baseUrl, ex.localAddress.port).second.toString()
            val bytes = body.toByteArray()
            // The byte length must be sent before the body is written.
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        val base = PanelServer.start(extra = mapOf("/player_api.php" to api))
        // Invalidated before the new credentials are saved, so a source built for an earlier
        // test's server is not reused.
        ChannelsSourceFactory.invalidate()
        runBlocking {
            val prefs = UserPrefs.get(ctx)
            prefs.clearAllAccounts()
            prefs.saveCredentials(Credentials(serverUrl = base, username = "demo", password = "demo"))
            prefs.saveLastCategory("2")
            prefs.setSportTracker(on)
        }
        // Called only after every pref above is written, so the tracker sees this test's account
        // and switch.
        SportTracker.startIfEnabled(ctx)
    }

    @Test fun aMatchAboutToStartIsNotified() {
        startTracker(on = true, inSec = 8)
        val deadline = System.currentTimeMillis() + 15_000
        // Polls for up to 15 s, which leaves room for a match 8 s away.
        while (notifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(100)
        // Requires exactly one notification, whose title extra is the match title.
        assertEquals(listOf("⚽ Serie A: Inter - Milan sta iniziando"), notifications.map { it.extras.getCharSequence("android.title")?.toString() })
    }

    @Test fun nothingIsNotifiedWhileTheTrackerIsOff() {
        startTracker(on = false, inSec = 6)
        // 4 s is shorter than the 6 s lead, so the check is that nothing is posted ahead of the
        // match while the switch is off.
        Thread.sleep(4_000)
        assertEquals(0, notifications.size)
    }
}
