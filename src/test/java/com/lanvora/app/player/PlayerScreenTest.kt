/*
 * Tests PlayerScreen playback against PanelAccount's server, hosted in ComponentActivity. It finds
 * the PlayerView in the window's view tree and reads its player's state and media item. stepUntil
 * moves Robolectric's main looper forward in 100 ms steps, so playback, resume saving and timers
 * advance only while a test waits. One test builds PrimaryPlayerListener directly to check its
 * retry counting without any UI. tsHits counts requests to the failing TS path, which shows the
 * HLS fallback follows a real TS attempt.
 */
package com.lanvora.app.player

import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.continuewatching.ContinueKind
import com.lanvora.app.ui.continuewatching.ContinueWatchingViewModel
import com.lanvora.app.ui.player.MediaType
import com.lanvora.app.ui.player.PlayerScreen
import com.lanvora.app.ui.player.PlayerUiState
import com.lanvora.app.ui.player.PlayerViewModel
import com.lanvora.app.ui.player.PrimaryPlayerListener
import com.lanvora.app.ui.theme.PassionTheme
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PlayerScreenTest {
    /**
     * Incremented by the 102.ts handler. It is atomic because the HTTP server's handler runs on
     * the server's thread, not the test's.
     */
    private val tsHits = AtomicInteger()
    // Channel 102's TS path fails; its HLS playlist still answers.
    @get:Rule(order = 0) val panel = PanelAccount(mapOf("/live/demo/demo/102.ts" to com.sun.net.httpserver.HttpHandler {
        // With HttpServer's API, -1 as the length sends the 404 with no body.
        tsHits.incrementAndGet(); it.sendResponseHeaders(404, -1); it.close()
    }))
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()

    /**
     * null until the screen has placed a PlayerView in the view tree.
     */
    private fun player() = compose.activity.window.decorView.playerView()?.player
    // READY or, past the 2 s clip, ENDED: the item opened and played.
    private fun playing(path: String) = player()?.let {
        // A null uri becomes the string "null", so a missing item simply fails endsWith.
        it.playbackState >= Player.STATE_READY && it.currentMediaItem?.localConfiguration?.uri.toString().endsWith(path)
    } == true

    @Test fun liveFallsBackToHlsWhenTsFails() {
        compose.setContent { PassionTheme { PlayerScreen(MediaType.LIVE, streamId = 102, onBack = {}) } }
        // Waits for the .m3u8 item. The TS request for the same channel returned 404 beforehand.
        compose.stepUntil { playing("/live/demo/demo/102.m3u8") }
        assertTrue(tsHits.get() >= 1)
        // Checks the MIME type as well, not just the URL suffix.
        assertEquals(MimeTypes.APPLICATION_M3U8, player()!!.currentMediaItem!!.localConfiguration!!.mimeType)
        compose.onNodeWithText("Canale 5 HD").assertExists()
    }

    @Test fun zapMovesToNextChannelOfCategory() {
        // Category "2" is saved before composing, and it is the category whose next channel the
        // zap is expected to reach.
        runBlocking { UserPrefs.get(panel.app).saveLastCategory("2") }
        compose.setContent { PassionTheme { PlayerScreen(MediaType.LIVE, streamId = 201, onBack = {}) } }
        // Also waits until "Pre partita" shows, so the key press comes after it.
        compose.stepUntil { playing("/live/demo/demo/201.ts") && compose.onAllNodesWithTextCount("Pre partita") > 0 }
        assertEquals(MimeTypes.VIDEO_MP2T, player()!!.currentMediaItem!!.localConfiguration!!.mimeType)
        // DirectionUp is expected to move from 201 to 202, the next channel in category 2.
        compose.onRoot().performKeyInput { pressKey(Key.DirectionUp) }
        compose.stepUntil { playing("/live/demo/demo/202.ts") }
        compose.onNodeWithText("Sport Motori").assertExists()
    }

    @Test fun movieLeftPartWayIsResumable() {
        // Compose state: setting it false removes PlayerScreen from composition, and the resume
        // entry is awaited after that.
        var shown by mutableStateOf(true)
        compose.setContent {
            PassionTheme { if (shown) PlayerScreen(MediaType.VOD, vodId = 1002, vodExt = "mp4", title = "Inception", onBack = {}) }
        }
        compose.stepUntil { playing("/movie/demo/demo/1002.mp4") }
        // seekTo runs on the UI thread, where the player is used.
        compose.runOnUiThread { player()!!.seekTo(1_200) }
        compose.stepUntil { player()!!.currentPosition >= 1_200 }
        shown = false
        val repo = ResumeRepository.get(panel.app)
        compose.stepUntil { runBlocking { repo.get("vod:1002") } != null }
        val saved = runBlocking { repo.get("vod:1002") }!!
        // At least the seek target. The 1,900 upper bound leaves room for playback after the seek
        // within the 2 s clip.
        assertTrue(saved.positionMs in 1_200..1_900)
        assertEquals("Inception", saved.title)
        // The detail screen reads its resume point from this map (key vod:<id>).
        assertEquals(saved.positionMs, runBlocking { repo.resumePositionsFlow().first() }["vod:1002"])
        // Continue watching (movies) offers it from the same position.
        val cw = ContinueWatchingViewModel(panel.app).also { it.load(ContinueKind.MOVIES) }
        // load delivers its items later, so the looper is stepped until the entry appears.
        compose.stepUntil { cw.state.value.items.any { it.mediaKey == "vod:1002" } }
        assertEquals(saved.positionMs, cw.state.value.items.first { it.mediaKey == "vod:1002" }.positionMs)
    }

    @Test fun aStreamBackToReadyGetsItsThreeRetriesAgain() {
        val error = mutableStateOf<String?>(null)
        val player = ExoPlayer.Builder(panel.app).build()
        // A separate scope for the listener's retries, cancelled at the end together with
        // releasing the player.
        val retryScope = CoroutineScope(Job())
        val listener = PrimaryPlayerListener(
            mutableStateOf(false), error, mutableStateOf(PlayerUiState(mediaType = MediaType.VOD)), mutableStateOf(false),
            mutableStateOf(0), mutableStateOf(false), mutableStateOf(0), player, mutableStateOf(null), retryScope,
            mutableStateOf(false), mutableStateOf(0),
        )
        val lost = PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        // Three network failures use up the retries without an error yet.
        repeat(3) { listener.onPlayerError(lost) }
        // READY resets the retry count, so the next failure is retried again and error stays null.
        listener.onPlaybackStateChanged(Player.STATE_READY)
        listener.onPlayerError(lost)
        assertNull(error.value)
        // Three more failures after that are needed before the error text is set.
        repeat(3) { listener.onPlayerError(lost) }
        assertEquals("Errore stream: ERROR_CODE_IO_NETWORK_CONNECTION_FAILED", error.value)
        retryScope.cancel()
        player.release()
    }

    @Test fun episodeOffersTheNextOne() {
        var next: String? = null
        val vm = PlayerViewModel(panel.app)
        compose.setContent {
            PassionTheme {
                PlayerScreen(
                    MediaType.SERIES, seriesEpisodeId = "501101", seriesExt = "mp4", title = "Gomorra 1x01", seriesId = 501,
                    onNextEpisode = { id, _, _ -> next = id }, onBack = {}, viewModel = vm,
                )
            }
        }
        // Waits until the next episode is known before seeking near the end.
        compose.stepUntil { playing("/series/demo/demo/501101.mp4") && vm.state.value.nextEpisode != null }
        // 1,900 ms is just short of the 2 s clip's end, so playback reaches ENDED quickly.
        compose.runOnUiThread { player()!!.seekTo(1_900) }
        compose.stepUntil { player()!!.playbackState == Player.STATE_ENDED }
        compose.onNodeWithText("PROSSIMO EPISODIO", substring = true).assertExists()
        // Advances the compose clock by 11 s so the next-episode delay runs out and onNextEpisode
        // receives 501102.
        compose.mainClock.advanceTimeBy(11_000)
        compose.waitForIdle()
        assertEquals("501102", next)
    }
}

/**
 * Counts the nodes whose text contains text, without asserting, so stepUntil can poll it.
 */
private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size
