package com.lanvora.app.player

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import com.lanvora.stubs.panel.PanelServer
import com.sun.net.httpserver.HttpHandler
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Panel stand-in with demo/demo saved as the active account; shared setup of the player tests. */
class PanelAccount(private val extra: Map<String, HttpHandler> = emptyMap()) : ExternalResource() {
    val app: Application get() = ApplicationProvider.getApplicationContext()
    lateinit var base: String

    override fun before() {
        // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app.packageName, ComponentActivity::class.java.name))
        base = PanelServer.start(extra = extra)
        XtreamClient.init(app)
        ChannelsSourceFactory.invalidate()
        runBlocking {
            val prefs = UserPrefs.get(app)
            prefs.clearAllAccounts()
            prefs.saveCredentials(Credentials(serverUrl = base, username = "demo", password = "demo"))
        }
    }

    override fun after() {
        SharedLivePlayer.hardReset()
        PanelServer.stop()
    }
}

/** Robolectric's clock moves only with the main looper: step it (and let ExoPlayer's thread run) until [done]. */
internal fun ComposeTestRule.stepUntil(timeoutMs: Long = 20_000, done: () -> Boolean) = waitUntil(timeoutMs) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    Thread.sleep(10)
    done()
}

/** The player the screen's PlayerView shows. */
internal fun View.playerView(): PlayerView? = when (this) {
    is PlayerView -> this
    is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).playerView() }
    else -> null
}
