package com.lanvora.app.vod

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import com.lanvora.stubs.panel.PanelServer
import com.lanvora.stubs.tmdb.TmdbStub
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The panel stand-in with the TMDB one mounted, api.themoviedb.org pointed at it, and the demo
 * account saved as the active one; the compose rule's host activity registered.
 */
class VodRig : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    lateinit var base: String

    override fun before() {
        shadowOf(context.packageManager)
            .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        base = PanelServer.start(extra = mapOf(TmdbStub.PATH to TmdbStub))
        System.setProperty("lanvora.hosts", "api.themoviedb.org=$base")
        XtreamClient.init(context)
        ChannelsSourceFactory.invalidate()
        runBlocking {
            val prefs = UserPrefs.get(context)
            prefs.clearAllAccounts()
            prefs.saveCredentials(Credentials(serverUrl = base, username = "demo", password = "demo"))
        }
    }

    override fun after() {
        System.clearProperty("lanvora.hosts")
        PanelServer.stop()
    }
}

/** Waits (network on IO, looper paused) until [text] is on screen. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [text] has left the screen. */
fun ComposeContentTestRule.waitForNoText(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
