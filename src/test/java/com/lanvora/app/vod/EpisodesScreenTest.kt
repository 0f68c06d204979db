/*
 * Shows the episodes screen for series 501 inside VodNavHost, backed by VodRig's server and demo
 * account on a 1280x720 landscape configuration. One test switches seasons. The other saves a
 * resume position and checks that each of the two choices opens the player route with matching
 * arguments.
 */
package com.lanvora.app.vod

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.decodeArg
import com.lanvora.app.ui.theme.PassionTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class, qualifiers = "w1280dp-h720dp-land")
class EpisodesScreenTest {
    /**
     * Order 0 makes the server and saved credentials ready before compose sets content that loads
     * from them.
     */
    @get:Rule(order = 0) val rig = VodRig()
    @get:Rule(order = 1) val compose = createComposeRule()

    private lateinit var nav: NavHostController

    private fun showGomorra() = compose.setContent {
        nav = rememberNavController()
        // In the start route, 501 is the series id and "Gomorra" the title segment.
        PassionTheme { VodNavHost(nav, "episodes/501/Gomorra") }
    }

    @Test fun listsTheSeasonsAndTheEpisodesOfTheChosenOne() {
        showGomorra()
        compose.waitForText("Stagione 2")
        compose.onNodeWithText("Gomorra - La serie - S01E03 - La resa dei conti").assertExists()
        compose.onNodeWithText("Stagione 2").performClick()
        compose.waitForText("Gomorra - La serie - S02E02 - La guerra")
        // After switching, season 1's episodes must be gone, not just season 2's added.
        compose.onNodeWithText("Gomorra - La serie - S01E03 - La resa dei conti").assertDoesNotExist()
    }

    @Test fun aStartedEpisodeAsksResumeOrStartOverAndOpensThePlayerThere() {
        // Saves 600000 ms of 3000000 under "ep:501102". The id 501102 is what the player route's
        // id argument must carry.
        runBlocking { ResumeRepository.get(rig.context).savePosition("ep:501102", "ep", "501102", 600_000, 3_000_000, "Il segreto") }
        showGomorra()
        val title = "Gomorra - La serie - S01E02 - Il segreto"
        // Each button is paired with the expected resume argument: the saved 600000 ms for
        // RIPRENDI, 0 for RICOMINCIA.
        for ((choice, resume) in listOf("RIPRENDI" to 600_000L, "RICOMINCIA" to 0L)) {
            compose.waitForText(title)
            compose.onNodeWithText(title).performClick()
            compose.onNodeWithText(choice).performClick()
            val args = compose.waitForRoute(nav, PLAYER)
            assertEquals(listOf("series", "501102", "mp4", title), listOf("type", "id", "ext", "title").map { decodeArg(args.getString(it)) })
            // The series argument carries the parent series id 501 beside the resume position.
            assertEquals(resume to 501, args.getLong("resume") to args.getInt("series"))
            // Popping the player returns to the episodes screen so the next iteration can click
            // the episode again, and the NavController is touched on the UI thread.
            compose.runOnUiThread { nav.popBackStack() }
        }
    }
}
