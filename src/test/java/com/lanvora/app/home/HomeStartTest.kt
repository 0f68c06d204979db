/*
 * Launches MainActivity through the package's launch intent with a demo account already saved. The
 * test passes once the home screen shows both the username and the recent-movies shelf.
 * createEmptyComposeRule attaches to whatever activity the scenario starts, instead of hosting
 * content itself.
 */
package com.lanvora.app.home

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.MainActivity
import com.lanvora.app.StandInsRule
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity started with a saved account lands on home through HomeRoute. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    /**
     * Gives the base URL the saved account points at, and runs before the compose rule.
     */
    @get:Rule(order = 0) val standIns = StandInsRule()
    // Effects on a standard test dispatcher resume on the main thread after DataStore's IO thread.
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun startWithSavedAccountOpensHome() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        runBlocking { UserPrefs.get(context).saveCredentials(Credentials(serverUrl = standIns.base, username = "demo", password = "demo")) }
        // use closes the scenario when the block ends, so the activity is torn down even if the
        // wait throws.
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            // Both texts must be present in the same poll for the wait to end.
            compose.waitUntil(30_000) { shown("demo") && shown("Film aggiunti di recente") }
        }
    }
}
