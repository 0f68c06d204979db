/*
 * Drives the login screen through its UI. open picks a login mode, fill edits one field through
 * its dialog, and the outcome is read from the onLoginSuccess flag and from the credentials in
 * UserPrefs. The rule order matters: the host activity is registered first, then the panel server
 * starts, then the compose rule launches the activity. The tests cover an Xtream login, a wrong
 * password that must save nothing, and a MAC login stored as a Stalker account.
 */
package com.lanvora.app.start

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.StandInsRule
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.login.LoginScreen
import com.lanvora.app.ui.theme.PassionTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** LoginScreen with its real LoginViewModel against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    /**
     * A getter, so the application context is fetched on each use.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        // Uses the context's package name and runs before the compose rule (order 2) launches
        // ComponentActivity.
        override fun before() {
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName(context.packageName, ComponentActivity::class.java.name))
        }
    }
    /**
     * Its base URL is typed into the URL fields, so this rule must be running before any test
     * body.
     */
    @get:Rule(order = 1) val standIns = StandInsRule()
    @get:Rule(order = 2) val compose = createComposeRule()

    /**
     * Set only by onLoginSuccess. JUnit builds a new instance per test, so it starts false each
     * time.
     */
    private var success = false

    private fun open(mode: String) {
        compose.setContent { PassionTheme { LoginScreen(onLoginSuccess = { success = true }) } }
        // mode is the visible label of the mode selector, e.g. "Xtream" or "MAC".
        compose.onNodeWithText(mode).performClick()
    }

    /** Opens the field's edit dialog, types [value] and confirms. */
    private fun fill(label: String, value: String) {
        // Scrolls first, because a field below the visible area cannot be clicked.
        compose.onNodeWithText(label).performScrollTo().performClick()
        // onNode needs exactly one match, so the dialog's field must be the only editable node on
        // screen while the dialog is open.
        compose.onNode(hasSetTextAction()).performTextReplacement(value)
        compose.onNodeWithText("OK").performClick()
    }

    private fun xtream(password: String) {
        open("Xtream")
        fill("URL server", standIns.base)
        fill("Username", "demo")
        // "demo" is accepted and any other value is expected to be rejected, as
        // wrongPasswordShowsErrorAndSavesNothing relies on.
        fill("Password", password)
        compose.onNodeWithText("ACCEDI").performScrollTo().performClick()
    }

    // Idling in the condition lets the view model's main-thread continuations run.
    private fun awaitSuccess() = compose.waitUntil(10_000) { compose.waitForIdle(); success }

    /**
     * first() takes the flow's current value, which is null when nothing has been saved.
     */
    private fun saved(): Credentials? = runBlocking { UserPrefs.get(context).credentialsFlow.first() }

    @Test fun xtreamLoginSavesAccount() {
        xtream("demo")
        awaitSuccess()
        val creds = saved()!!
        // The presets point at the same stand-in, so the account may be kept as a preset resolving to it.
        assertEquals(Triple(false, standIns.base, "demo"), Triple(creds.isStalker, creds.serverUrl.trimEnd('/'), creds.username))
    }

    @Test fun wrongPasswordShowsErrorAndSavesNothing() {
        xtream("sbagliata")
        // Waits for the error text first, so the assertion below runs after the login attempt has
        // finished.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Credenziali non valide").fetchSemanticsNodes().isNotEmpty() }
        assertNull(saved())
    }

    @Test fun stalkerLoginSavesStalkerAccount() {
        open("MAC")
        fill("MAC address", "00:1A:79:12:34:56")
        // The portal URL is the server's base URL with "/c/" appended.
        fill("URL portale", "${standIns.base}/c/")
        compose.onNodeWithText("ACCEDI").performScrollTo().performClick()
        awaitSuccess()
        val creds = saved()!!
        // Compares both fields as one pair, so a failure shows the two values together.
        assertEquals(true to "00:1A:79:12:34:56", creds.isStalker to creds.mac)
    }
}
