/*
 * Checks the search screen inside VodNavHost. The query is matched against channels, movies and
 * series by name, and a result opens the movie detail route. search retypes the query until a
 * results label appears, because the catalogue loads asynchronously once.
 */
package com.lanvora.app.vod

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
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
class SearchScreenTest {
    @get:Rule(order = 0) val rig = VodRig()
    @get:Rule(order = 1) val compose = createComposeRule()

    private lateinit var nav: NavHostController

    private fun search(q: String) {
        compose.setContent {
            nav = rememberNavController()
            PassionTheme { VodNavHost(nav, "search") }
        }
        // The catalogue loads once; a query typed before it lands finds nothing, so retype until it does.
        compose.waitUntil(timeoutMillis = 10_000) {
            // Replacing the whole text on each pass means retyping never piles up repeated
            // queries.
            compose.onNode(hasSetTextAction()).performTextReplacement(q)
            // Advances the compose clock 200 ms, so work delayed on that clock by up to 200 ms
            // runs before the check.
            compose.mainClock.advanceTimeBy(200)
            // Matches any node containing "risultati", the label that appears once the query has
            // results.
            compose.onAllNodesWithText("risultati", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test fun queryMatchesChannelsMoviesAndSeriesByNameAndOneCharacterShowsNothing() {
        // "or" appears in a channel, a movie and a series name, so all three kinds must be listed.
        search("or")
        compose.onNodeWithText("Sport Motori").assertExists()
        compose.onNodeWithText("Il Gladiatore (2000)").assertExists()
        compose.onNodeWithText("Gomorra - La serie").assertExists()
        compose.onNodeWithText("Inception").assertDoesNotExist()

        // A single character must clear the results.
        compose.onNode(hasSetTextAction()).performTextReplacement("o")
        // Waits for the channel to leave, so the series check below sees the updated screen.
        compose.waitForNoText("Sport Motori")
        compose.onNodeWithText("Gomorra - La serie").assertDoesNotExist()
    }

    @Test fun choosingAMovieOpensItsDetailWithIdExtensionAndTitle() {
        search("gladiatore")
        compose.onNodeWithText("Il Gladiatore (2000)").performClick()
        val args = compose.waitForRoute(nav, VOD_DETAIL)
        // The chosen movie opens detail with stream id 1001.
        assertEquals(1001, args.getInt("streamId"))
        assertEquals("mkv" to "Il Gladiatore (2000)", decodeArg(args.getString("ext")) to decodeArg(args.getString("title")))
    }
}
