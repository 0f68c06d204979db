/*
 * Shows the series grid inside VodNavHost against VodRig's server. It checks that the panel's
 * series are listed and that choosing one navigates to its episodes route, which then loads its
 * seasons.
 */
package com.lanvora.app.vod

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class SeriesScreenTest {
    @get:Rule(order = 0) val rig = VodRig()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun gridListsThePanelsSeriesAndASeriesOpensItsEpisodes() {
        // A local lateinit, captured by the content lambda and set on first composition.
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            PassionTheme { VodNavHost(nav, "series") }
        }
        // Waiting for one title confirms the grid has loaded before the others are checked.
        compose.waitForText("Dark")
        compose.onNodeWithText("Gomorra - La serie").assertExists()
        compose.onNodeWithText("L'amica geniale").performClick()
        // The pattern must equal the destination's registered route string exactly for the wait to
        // end.
        val args = compose.waitForRoute(nav, "episodes/{seriesId}/{title}")
        assertEquals(502, args.getInt("seriesId"))
        assertEquals("L'amica geniale", decodeArg(args.getString("title")))
        // The episodes screen for series 502 must go on to load its seasons.
        compose.waitForText("Stagione 2")
    }
}
