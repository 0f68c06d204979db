package com.lanvora.app.continuewatching

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanvora.app.ContinueWatchingRoute
import com.lanvora.app.PlayerRoute
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.player.PanelAccount
import com.lanvora.app.player.stepUntil
import com.lanvora.app.ui.continuewatching.ContinueKind
import com.lanvora.app.ui.continuewatching.ContinueWatchingScreen
import com.lanvora.app.ui.player.PlayerViewModel
import com.lanvora.app.ui.theme.PassionTheme
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ContinueWatchingTest {
    @get:Rule(order = 0) val panel = PanelAccount()
    // A standard test dispatcher resumes effects on the test (main) thread, as the app's main dispatcher does;
    // the default unconfined one would navigate from the IO thread that resolved the target.
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>(StandardTestDispatcher())

    /** A movie and an episode stopped half way through the player's model, against the stand-in. */
    @Before fun playPartWay() {
        // Movie 1002 and episode 501102 are loaded as the player would load them, so their resume
        // rows get the player's own keys.
        val movie = PlayerViewModel(panel.app).apply { loadVod(1002, "mp4", 0, "Inception") }
        val episode = PlayerViewModel(panel.app).apply { loadEpisode("501102", "mp4", 0, "Gomorra - S01E02", 501) }
        // Positions are saved only after both models have a media key.
        compose.stepUntil { movie.state.value.mediaKey.isNotEmpty() && episode.state.value.mediaKey.isNotEmpty() }
        // 60 000 of 120 000 ms is half way, which the movies list shows as VISTO 50%.
        movie.saveResumePosition(60_000, 120_000)
        // 30 000 of 120 000 ms is a quarter, which the series list shows as VISTO 25%.
        episode.saveResumePosition(30_000, 120_000)
        val repo = ResumeRepository.get(panel.app)
        // The saves finish on their own, so this polls until both rows under vod:1002 and
        // ep:501102 can be read.
        compose.stepUntil { runBlocking { repo.get("vod:1002") != null && repo.get("ep:501102") != null } }
    }

    @Test fun eachListShowsItsItemWithProgress() {
        // Held in compose state so changing it recomposes the same screen with the other list.
        var kind by mutableStateOf(ContinueKind.MOVIES)
        compose.setContent { PassionTheme { ContinueWatchingScreen(kind, onPlay = {}, onBack = {}) } }
        compose.stepUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("Inception")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("VISTO 50%", substring = true).assertExists()
        kind = ContinueKind.SERIES
        compose.stepUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("Gomorra - S01E02")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("VISTO 25%", substring = true).assertExists()
    }

    @Test fun resumeOpensThePlayerAtTheSavedPosition() {
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            PassionTheme {
                NavHost(nav, startDestination = "continue/movies") {
                    composable("continue/{kind}", listOf(navArgument("kind") { type = NavType.StringType })) {
                        ContinueWatchingRoute(nav)(this, it)
                    }
                    PlayerRoute(nav)
                }
            }
        }
        // The test waits for at least three clickable nodes and treats the third as the Inception
        // card.
        compose.stepUntil { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size > 2 }
        compose.onAllNodes(hasClickAction())[2].performClick()
        compose.stepUntil { nav.currentBackStackEntry?.destination?.route?.startsWith("player/") == true }
        val args = nav.currentBackStackEntry!!.arguments!!
        assertEquals("vod", args.getString("type"))
        assertEquals("1002", args.getString("id"))
        // The player route gets the saved 60 000 ms position as its resume argument.
        assertEquals(60_000L, args.getLong("resume"))
    }

    @Test fun removingTakesTheItemOffTheList() {
        compose.setContent { PassionTheme { ContinueWatchingScreen(ContinueKind.MOVIES, onPlay = {}, onBack = {}) } }
        // One movie is unfinished before the key is pressed.
        compose.stepUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("DA FINIRE · 1")).fetchSemanticsNodes().isNotEmpty() }
        val card = compose.onAllNodes(hasClickAction())[2]
        // The card is focused first so the key event reaches it.
        card.performSemanticsAction(SemanticsActions.RequestFocus)
        // Play/pause on a focused card moves the movie from the unfinished count (1 to 0) into the
        // watched count.
        card.performKeyInput { pressKey(Key.MediaPlayPause) }
        compose.stepUntil { compose.onAllNodes(androidx.compose.ui.test.hasText("DA FINIRE · 0")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("GIÀ VISTI · 1").assertExists()
    }
}
