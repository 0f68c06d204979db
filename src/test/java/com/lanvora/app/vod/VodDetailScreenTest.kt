/*
 * Checks the movie detail screen two ways. First it is shown directly, and switching stream ids
 * shows the panel plot, then cast and director for a film whose panel info is empty. Then it runs
 * inside VodNavHost with a saved position, where the resume button opens the player route at that
 * position.
 */
package com.lanvora.app.vod

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.rememberNavController
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.decodeArg
import com.lanvora.app.ui.detail.VodDetailScreen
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
class VodDetailScreenTest {
    @get:Rule(order = 0) val rig = VodRig()
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test fun panelPlotThenTmdbCastForABareFilm() {
        // Holding the id in compose state makes changing it recompose the same screen with a new
        // stream, without calling setContent twice.
        var id by mutableIntStateOf(1002)
        compose.setContent {
            PassionTheme { VodDetailScreen(streamId = id, title = "Film", extension = "mp4", onPlay = {}, onBack = {}) }
        }
        // Matched as a substring, since the plot is longer than the text checked.
        compose.waitForText("Un ladro che ruba segreti", substring = true)
        id = 1001 // Il Gladiatore: get_vod_info all empty, so TMDB fills it in
        compose.waitForText("Russell Crowe, Joaquin Phoenix", substring = true)
        compose.onNodeWithText("Ridley Scott").assertExists()
    }

    @Test fun resumeShowsTheSavedPositionAndPlayOpensThePlayerThere() {
        // Saves 90000 ms of 8880000. 90000 ms is 90 s, which the button shows as "1:30".
        runBlocking { ResumeRepository.get(rig.context).savePosition("vod:1002", "vod", "1002", 90_000, 8_880_000, "Inception") }
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            PassionTheme { VodNavHost(nav, "vod_detail/1002/mp4/Inception") }
        }
        compose.waitForText("RIPRENDI 1:30")
        compose.onNodeWithText("RIPRENDI 1:30").performClick()
        val args = compose.waitForRoute(nav, PLAYER)
        // The route's arguments are encoded, so each is passed through decodeArg before
        // comparison.
        assertEquals(listOf("vod", "1002", "mp4", "Inception"), listOf("type", "id", "ext", "title").map { decodeArg(args.getString(it)) })
        // The resume argument is the saved position in milliseconds.
        assertEquals(90_000L, args.getLong("resume"))
    }
}
