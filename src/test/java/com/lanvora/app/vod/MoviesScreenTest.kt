/*
 * Shows the movies screen inside VodNavHost against VodRig's server. The tests check that a
 * category lists only its own movies, that typed text filters that list, and that a poster
 * navigates to the detail route with decodable arguments.
 */
package com.lanvora.app.vod

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lanvora.app.decodeArg
import com.lanvora.app.ui.theme.PassionTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h720dp-land")
class MoviesScreenTest {
    @get:Rule(order = 0) val rig = VodRig()
    @get:Rule(order = 1) val compose = createComposeRule()

    private lateinit var nav: NavHostController

    private fun showMovies() = compose.setContent {
        nav = rememberNavController()
        PassionTheme { VodNavHost(nav, "movies") }
    }

    @Test fun categoryListsItsMoviesAndSearchNarrowsThem() {
        showMovies()
        compose.waitForText("Commedia")
        compose.onNodeWithText("Commedia").performClick()
        // Waiting for a film of the category confirms the category's list has loaded.
        compose.waitForText("Quo vado?")
        compose.onNodeWithText("La vita è bella").assertExists()
        // A film outside the category must be absent.
        compose.onNodeWithText("Inception").assertDoesNotExist()

        // performTextInput appends, which works here only because the field is still empty.
        compose.onNode(hasSetTextAction()).performTextInput("quo")
        // Waits, since the filtered list may appear a frame or more after the text changes.
        compose.waitForNoText("La vita è bella")
        compose.onNodeWithText("Quo vado?").assertExists()
    }

    @Test fun posterOpensDetailWithIdExtensionAndTitle() {
        showMovies()
        compose.waitForText("Il Gladiatore (2000)")
        compose.onNodeWithText("Il Gladiatore (2000)").performClick()
        val args = compose.waitForRoute(nav, VOD_DETAIL)
        // streamId is declared IntType in VodNavHost, so it is read with getInt, while ext and
        // title stay encoded strings.
        assertEquals(1001, args.getInt("streamId"))
        assertEquals("mkv", decodeArg(args.getString("ext")))
        assertEquals("Il Gladiatore (2000)", decodeArg(args.getString("title")))
    }
}
