package com.lanvora.app.channels

import android.app.Application
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvora.app.ChannelsRoute
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.channels.ChannelsUiState
import com.lanvora.app.ui.channels.ChannelsScreen
import com.lanvora.app.ui.channels.ChannelsViewModel
import com.lanvora.stubs.panel.PanelServer
import com.lanvora.stubs.panel.XtreamApi
import com.lanvora.app.ui.theme.PassionTheme
import java.net.URLDecoder
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class ChannelsScreenTest {
    /**
     * Order 0 puts the account, PIN and saved category in place before the view model first reads
     * them; the PIN given here is the one the adult test enters.
     */
    @get:Rule(order = 0) val panel = LivePanelRule(parentalPin = "1234")
    @get:Rule(order = 1) val compose = createComposeRule()

    /**
     * Kept as a field so tests can read its state and call selectCategory directly, next to the
     * clicks.
     */
    private lateinit var vm: ChannelsViewModel

    private fun show() {
        vm = ChannelsViewModel(panel.context as Application)
        compose.setContent { PassionTheme { ChannelsScreen(onPlay = { _, _ -> }, onBack = {}, vm = vm) } }
    }

    /**
     * The rule saves category "1" as the last one, so Italia's channels load first; waiting for
     * XXX Adult confirms the whole category list has arrived.
     */
    @Test fun listsCategoriesThenTheSelectedOnesChannelsWithTheirProgramme() {
        show()
        compose.waitFor("XXX Adult")
        // The saved category's channels come first, as a viewer sees them before choosing another.
        compose.waitFor("Rai 1 HD")
        listOf("⭐ Preferiti", "Tutti i canali", "Italia", "News").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("Sport").performClick()
        compose.waitFor("· Pre partita", substring = true)
        assert(compose.has("Sport Motori"))
        assertFalse(compose.has("Rai 1 HD"))
        // Clicking a category also persists it, so Sport's id "2" becomes the saved last category.
        assertEquals("2", runBlocking { panel.prefs.lastCategoryFlow.first() })
    }

    @Test fun aCategoryChosenWhileAnotherIsLoadingKeepsItsOwnChannels() {
        // Sport's channels answer late, after Italia has been chosen again.
        PanelServer.context("/player_api.php") { ex ->
            val p = ex.requestURI.query.orEmpty().split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            // Only Sport (id "2") is delayed, so Italia's answer returns first and Sport's arrives
            // 1.5 s later, after the reselection.
            if (p["category_id"] == "2") Thread.sleep(1_500)
            val body = XtreamApi.handle(p, PanelServer.baseUrl, ex.localAddress.port).second.toString().toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        show()
        compose.waitFor("Rai 1 HD")
        compose.onNodeWithText("Sport").performClick()
        compose.onNodeWithText("Italia").performClick()
        compose.waitForIdle()
        // Two seconds is longer than the 1.5 s delay, so the late Sport response has arrived
        // before the asserts. If it replaced Italia's list, the checks below would fail.
        Thread.sleep(2_000)
        compose.waitForIdle()
        assertEquals("1", vm.state.value.selectedCategoryId)
        assert(compose.has("Rai 1 HD"))
        assertFalse(compose.has("Sport Calcio HD"))
    }

    /**
     * A long press is built by hand: the pointer goes down, the main clock moves 3 s, then it goes
     * up.
     */
    @Test fun longPressedChannelShowsUnderFavourites() {
        show()
        compose.waitFor("Canale 5 HD")
        compose.onNodeWithText("Canale 5 HD").performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(3_000)
        compose.onNodeWithText("Canale 5 HD").performTouchInput { up() }
        // The star mark shows that the long press took effect before the favourites category is
        // opened.
        compose.waitFor(" ⭐")
        compose.onNodeWithText("⭐ Preferiti").performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); !compose.has("Rai 1 HD") }
        assert(compose.has("Canale 5 HD"))
    }

    /**
     * Stream 101 is Rai 1 HD, made a favourite and shown through the saved favourites category, so
     * the screen opens on that one channel.
     */
    @Test fun longPressInFavouritesRemovesTheChannelFromThem() {
        runBlocking {
            panel.prefs.toggleFavorite(UserPrefs.FavoriteKind.LIVE, 101)
            panel.prefs.saveLastCategory(ChannelsUiState.FAVORITES_CATEGORY_ID)
        }
        show()
        compose.waitFor("Rai 1 HD")
        val row = compose.onNode(hasText("Rai 1 HD") and hasClickAction()) // not the preview's title
        row.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(3_000)
        // The row may be gone already: the gesture ends on the root.
        compose.onRoot().performTouchInput { up() }
        // The list leaves Rai 1 HD once the long press has removed it from favourites.
        compose.waitUntil(10_000) { compose.waitForIdle(); !compose.has("Rai 1 HD") }
    }

    // A dialog with a text field never gets idle under Robolectric on windows wider than 320 dp:
    // this one runs on the phone layout, its categories in a row.
    @Config(qualifiers = "w320dp-h470dp-port")
    @Test fun adultCategoryOpensWithTheRightPinOnly() {
        // In the phone layout the categories sit in a scrollable row, so XXX Adult must be
        // scrolled into view before it is clicked.
        show()
        compose.waitFor("Italia")
        compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Italia"))).performScrollToNode(hasText("XXX Adult"))
        compose.onNodeWithText("XXX Adult").performClick()
        compose.waitFor("PIN parental")
        // Chosen again while its PIN is asked, it still waits for the PIN.
        val adult = vm.state.value.categories.first { it.categoryName == "XXX Adult" }.categoryId
        compose.runOnUiThread { vm.selectCategory(adult) }
        compose.waitForIdle()
        // While the PIN dialog is open, selecting the category again does not switch to it.
        assertNotEquals(adult, vm.state.value.selectedCategoryId)
        assertFalse(compose.has("Adult Channel 1"))
        // Matches the text field inside the dialog, not any other editable node on the screen.
        val pin = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        pin.performTextInput("0000")
        compose.onNodeWithText("OK").performClick()
        // 0000 differs from the rule's 1234, so the error shows and the adult channels stay
        // hidden.
        compose.waitFor("PIN Parental errato")
        assertFalse(compose.has("Adult Channel 1"))
        // Replacing the text rather than adding to it leaves exactly 1234 in the field.
        pin.performTextReplacement("1234")
        compose.onNodeWithText("OK").performClick()
        compose.waitFor("Adult Channel 1")
        assertFalse(compose.has("PIN parental"))
    }

    /**
     * The real ChannelsRoute is hosted here, with a player destination that has empty content so
     * navigation has a target to reach.
     */
    @Test fun clickOpensTheLivePlayerRoute() {
        lateinit var nav: NavHostController
        compose.setContent {
            PassionTheme {
                nav = rememberNavController()
                NavHost(nav, startDestination = "channels") {
                    composable("channels") { ChannelsRoute(nav)(this, it) }
                    composable("player/{type}/{streamId}/{ext}/{name}") {}
                }
            }
        }
        compose.waitFor("Canale 5 HD")
        compose.onNodeWithText("Canale 5 HD").performClick()
        compose.waitUntil(10_000) { compose.waitForIdle(); nav.currentBackStackEntry?.destination?.route?.startsWith("player") == true }
        val args = nav.currentBackStackEntry!!.arguments!!
        // Canale 5 HD is stream 102. Its name travels URL-encoded in the route, so it is decoded
        // before the compare.
        assertEquals(listOf("live", "102", "mp4", "Canale 5 HD"),
            listOf(args.getString("type"), args.getString("streamId"), args.getString("ext"), URLDecoder.decode(args.getString("name"), "UTF-8")))
    }
}
