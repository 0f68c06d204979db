package com.lanvora.app.channels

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
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Shared by the live screens' tests: the panel stand-in with demo/demo as the active account. */
class LivePanelRule(private val parentalPin: String = "", private val lastCategory: String = "1") : ExternalResource() {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val prefs: UserPrefs get() = UserPrefs.get(context)
    lateinit var base: String

    override fun before() {
        // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
        shadowOf(context.packageManager)
            .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        // Returns the base URL of this run's server, which the saved account points at.
        base = PanelServer.start()
        XtreamClient.init(context)
        // Without this, a source cached against an earlier test's server could be reused.
        ChannelsSourceFactory.invalidate()
        runBlocking {
            // Clearing first leaves demo as the only saved account, so it is the active one.
            prefs.clearAllAccounts()
            prefs.saveCredentials(Credentials(serverUrl = base, username = "demo", password = "demo"))
            prefs.setParentalPin(parentalPin)
            prefs.saveLastCategory(lastCategory)
            prefs.saveMultiviewChannels(emptyList())
        }
    }

    override fun after() = PanelServer.stop()
}

/**
 * Matches the whole text unless substring is set; it only checks whether any node has that text.
 */
fun ComposeContentTestRule.has(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls for up to 10 s and lets compose settle before each check.
 */
fun ComposeContentTestRule.waitFor(text: String, substring: Boolean = false) =
    waitUntil(10_000) { waitForIdle(); has(text, substring) }
