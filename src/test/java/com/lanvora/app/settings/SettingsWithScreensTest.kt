/*
 * Exercises settings and the bouquet editor, then checks their effect on the screens that read
 * those settings, all against LivePanelRule's panel. show composes one of three screens chosen by
 * screen. Assigning screen in the middle of a test therefore swaps settings or bouquet for the
 * channels screen without setting content again. The account-switch test instead builds a NavHost
 * with the app's home and settings routes. Saved preferences are checked by reading flows from
 * panel.prefs.
 */
package com.lanvora.app.settings

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvora.app.HomeRoute
import com.lanvora.app.Routes
import com.lanvora.app.SettingsRoute
import com.lanvora.app.channels.LivePanelRule
import com.lanvora.app.channels.has
import com.lanvora.app.channels.waitFor
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.ui.bouquet.BouquetScreen
import com.lanvora.app.ui.channels.ChannelsScreen
import com.lanvora.app.ui.settings.SettingsScreen
import com.lanvora.app.ui.theme.PassionTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings and the bouquet editor, followed into the screens they act on. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class SettingsWithScreensTest {
    @get:Rule(order = 0) val panel = LivePanelRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * Compose state, so changing it recomposes the content set in show.
     */
    private var screen by mutableStateOf("")

    /** [first] now, the channels screen once [screen] is set to "channels". */
    private fun show(first: String) {
        screen = first
        compose.setContent {
            PassionTheme {
                when (screen) {
                    "settings" -> SettingsScreen(onBack = {}, onAddAccount = {}, onSpeedTest = {}, onBouquet = {}, onMultiView = {}, onSignOut = {})
                    "bouquet" -> BouquetScreen(onBack = {})
                    else -> ChannelsScreen(onPlay = { _, _ -> }, onBack = {})
                }
            }
        }
    }

    @Test fun switchingToTheOtherAccountMakesItActiveAndHomeFollows() {
        runBlocking {
            panel.prefs.saveCredentials(Credentials(serverUrl = panel.base, username = "soon", password = "soon"))
            // demo is made active again after soon is saved, so home starts on demo.
            panel.prefs.setActive(panel.prefs.accountsFlow.first().accounts.first { it.username == "demo" }.id)
        }
        lateinit var nav: NavHostController
        compose.setContent {
            PassionTheme {
                nav = rememberNavController()
                NavHost(nav, startDestination = Routes.HOME) {
                    HomeRoute(nav)
                    composable("settings") { SettingsRoute(nav)(this, it) }
                }
            }
        }
        // "Connessioni 0/4" is demo's label, so seeing it confirms home has loaded before
        // navigating.
        compose.waitFor("Connessioni 0/4")
        compose.runOnUiThread { nav.navigate("settings") }
        // Account rows read "<user> · <host>", and the panel answers on 127.0.0.1.
        compose.waitFor("soon · 127.0.0.1")
        compose.onNodeWithText("soon · 127.0.0.1").performClick()
        // The two-day warning is soon's, so seeing it means home has reloaded for the new account.
        compose.waitUntil(30_000) { compose.waitForIdle(); compose.has("Abbonamento in scadenza: 2 giorni") }
        assertEquals(Routes.HOME, nav.currentDestination?.route)
        assertEquals("soon", runBlocking { panel.prefs.credentialsFlow.first()?.username })
    }

    // A dialog with a text field never gets idle under Robolectric on windows wider than 320 dp.
    @Config(qualifiers = "w320dp-h470dp-port")
    @Test fun theParentalPinSetHereIsTheOneTheChannelsScreenAsksFor() {
        show("settings")
        // Scrolls the list that contains Aspetto until Sicurezza is in view.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Aspetto"))).performScrollToNode(hasText("Sicurezza"))
        compose.onNodeWithText("Sicurezza").performClick()
        compose.onNodeWithText("Imposta PIN parental").performClick()
        // Targets the text field inside the dialog only.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("4321")
        compose.onNodeWithText("OK").performClick()
        // The label reads "Cambia" once a PIN is stored.
        compose.waitFor("Cambia PIN parental")

        screen = "channels"
        compose.waitFor("Italia")
        // XXX Adult is scrolled into view in the sidebar before it is clicked.
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Italia"))).performScrollToNode(hasText("XXX Adult"))
        compose.onNodeWithText("XXX Adult").performClick()
        compose.waitFor("PIN parental")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("4321")
        compose.onNodeWithText("OK").performClick()
        // The channel appearing shows that 4321, the PIN set in settings, unlocked the category.
        compose.waitFor("Adult Channel 1")
    }

    @Test fun aCategoryHiddenOrMovedInTheBouquetIsSoInTheChannelsSidebar() {
        show("bouquet")
        compose.waitFor("XXX Adult")
        // Clicking News is expected to hide it: the hidden set becomes {"3"}, and News is then
        // missing from the channels sidebar.
        compose.onNodeWithText("News").performClick()
        // The first row is the selected one until a row takes focus: Italia goes below Sport.
        compose.onNodeWithText("Sposta giù").performClick()
        fun saved() = runBlocking { panel.prefs.categoryOrderFlow.first() to panel.prefs.categoryHiddenFlow.first() }
        // Polls for up to 100 × 100 ms. Each round sleeps and idles only while the saved order and
        // hidden set still differ from the expected ones.
        repeat(100) { if (saved() != listOf("2", "1", "3", "4") to setOf("3")) { Thread.sleep(100); compose.waitForIdle() } }
        // Order 2, 1, 3, 4 shows the moved category now comes after "2".
        assertEquals(listOf("2", "1", "3", "4") to setOf("3"), saved())

        screen = "channels"
        compose.waitFor("XXX Adult")
        assertFalse(compose.has("News"))
        // Top edge in root coordinates, so a smaller value is higher on screen.
        fun top(name: String) = compose.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("Sport") < top("Italia"))
    }
}
