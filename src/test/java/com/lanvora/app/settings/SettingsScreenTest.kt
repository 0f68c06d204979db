/*
 * Checks that deleting an account from SettingsScreen needs the logout PIN once one is set. A
 * wrong PIN shows a "PIN errato" toast and keeps both accounts. The right PIN removes only that
 * account. Accounts are written straight into UserPrefs and read back from accountsFlow after each
 * attempt.
 */
package com.lanvora.app.settings

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.settings.SettingsScreen
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SettingsScreenTest {
    // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    private val prefs = UserPrefs.get(ApplicationProvider.getApplicationContext())
    /**
     * Usernames of the saved accounts in stored order, taken from the flow's first value.
     */
    private fun accounts() = runBlocking { prefs.accountsFlow.first().accounts.map { it.username } }
    // waitForIdle in the condition: after other classes in the same run the main looper is not run otherwise.
    private fun waitUntil(done: () -> Boolean) = compose.waitUntil(10_000) { compose.waitForIdle(); done() }

    @Test fun removingAnAccountBehindTheLogoutPinNeedsThatPin() {
        runBlocking {
            prefs.clearAllAccounts()
            prefs.saveCredentials(Credentials(serverUrl = "http://panel.example", username = "demo", password = "demo"))
            prefs.saveCredentials(Credentials(serverUrl = "http://panel.example", username = "soon", password = "soon"))
            prefs.setLogoutPin("1234")
        }
        compose.setContent { SettingsScreen(onBack = {}, onAddAccount = {}, onSpeedTest = {}, onBouquet = {}, onMultiView = {}, onSignOut = {}) }
        // runCatching turns the failing assertion into false, so the poll retries until the row
        // appears.
        waitUntil { runCatching { compose.onNodeWithText("demo · panel.example").assertExists() }.isSuccess }

        // Opens the delete dialog for demo, types the PIN into the only text field and confirms.
        fun remove(pin: String) {
            compose.onNodeWithContentDescription("Elimina demo · panel.example").performClick()
            compose.onNode(hasSetTextAction()).performTextInput(pin)
            compose.onNodeWithText("OK").performClick()
            compose.waitForIdle()
        }
        remove("0000") // the default applies only when no PIN is set
        // The toast is read through Robolectric's ShadowToast. Both accounts must still be there.
        waitUntil { ShadowToast.getTextOfLatestToast() == "PIN errato" }
        assertEquals(listOf("demo", "soon"), accounts())
        remove("1234")
        // Only soon is left, so the removal hit the clicked account alone.
        waitUntil { accounts() == listOf("soon") }
        compose.onNodeWithText("demo · panel.example").assertDoesNotExist()
    }
}
