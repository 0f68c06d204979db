/*
 * Drives MultiViewScreen with a real MultiViewModel against LivePanelRule's panel, on a landscape
 * 960×540 dp window. Setup saves a limit of four connections, builds the model and waits until the
 * channel list shows. Tests pick channels by clicking their names and press start. They then read
 * the model's state: each cell's channel, its player's media URI and volume, the active cell and
 * the phase. Two tests call the model directly on the UI thread, so that their calls follow each
 * other without any reply arriving in between.
 */
package com.lanvora.app.multiview

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanvora.app.channels.LivePanelRule
import com.lanvora.app.channels.waitFor
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.ui.multiview.MultiViewModel
import com.lanvora.app.ui.multiview.MultiViewScreen
import com.lanvora.app.ui.multiview.MultiViewState
import com.lanvora.app.ui.theme.PassionTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class MultiViewScreenTest {
    @get:Rule(order = 0) val panel = LivePanelRule()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var vm: MultiViewModel

    @Before fun show() {
        // Saved before the model is built.
        runBlocking { panel.prefs.saveMaxConnections(4) }
        vm = MultiViewModel(panel.context as Application)
        compose.setContent { PassionTheme { MultiViewScreen(onBack = {}, vm = vm) } }
        compose.waitFor("News 24")
    }

    private fun pickAndStart(vararg names: String) {
        names.forEach { compose.onNodeWithText(it).performClick() }
        // Starts with whatever was picked. A single pick leaves the phase at PICKING, as
        // aSinglePickCannotStart checks.
        compose.onNodeWithText("▶ Avvia").performClick()
    }

    /**
     * One volume per cell, in cell order. 1f marks the cell that has audio.
     */
    private fun volumes() = vm.state.value.cells.map { it.player.volume }

    @Test fun threePicksPlayTheirOwnChannelsWithAudioOnTheActiveOne() {
        pickAndStart("Rai 1 HD", "Sport Calcio HD", "News 24")
        // Cells appear only after start has done its work, so waitForIdle inside the condition
        // lets that work run.
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.state.value.cells.size == 3 }
        val cells = vm.state.value.cells
        assertEquals(listOf("Rai 1 HD", "Sport Calcio HD", "News 24"), cells.map { it.channelName })
        // The extension is cut off before comparing, so only the path counts. Ids 101, 201 and 301
        // map to base/live/demo/demo/<id>.
        assertEquals(listOf(101, 201, 301).map { "${panel.base}/live/demo/demo/$it" },
            cells.map { it.player.currentMediaItem!!.localConfiguration!!.uri.toString().substringBeforeLast('.') })
        // Only the first cell starts with audio.
        assertEquals(listOf(1f, 0f, 0f), volumes())
        compose.waitFor("🔊")
    }

    @Test fun clickingACellMovesTheAudio() {
        pickAndStart("Rai 1 HD", "Canale 5 HD")
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.state.value.cells.size == 2 }
        compose.onNodeWithText("Canale 5 HD").performClick()
        // activeCell is zero-based. Clicking the second pick makes it 1 and moves the volume to
        // that cell.
        compose.waitUntil(10_000) { compose.waitForIdle(); vm.state.value.activeCell == 1 }
        assertEquals(listOf(0f, 1f), volumes())
    }

    @Test fun backToThePickerWhileStartingLeavesNoPlayers() {
        // A Stalker portal resolves each channel's link over the network.
        runBlocking {
            panel.prefs.saveCredentials(Credentials(authMode = Credentials.AUTH_STALKER, serverUrl = panel.base, username = "00:1A:79:12:34:56", password = ""))
        }
        // Built after the Stalker credentials are saved, apart from the vm made in setup.
        val stalker = MultiViewModel(panel.context as Application)
        compose.waitUntil(10_000) { compose.waitForIdle(); stalker.state.value.allChannels.isNotEmpty() }
        // All four calls run in one UI-thread block, so backToPicker comes before any link reply.
        // The checks below show that later replies leave no cells behind.
        compose.runOnUiThread {
            stalker.toggleChannel(101)
            stalker.toggleChannel(102)
            stalker.startPlaying()
            stalker.backToPicker()
        }
        // Each portal reply resumes on the main looper: let it run for a while.
        repeat(30) { compose.waitForIdle(); Thread.sleep(100) }
        assertEquals(MultiViewState.Phase.PICKING, stalker.state.value.phase)
        assertEquals(emptyList<Any>(), stalker.state.value.cells)
    }

    @Test fun aCategoryChosenAfterAnotherKeepsItsOwnChannels() {
        // Snapshot of the full channel list, taken before the category changes.
        val all = vm.state.value.allChannels
        compose.runOnUiThread {
            // Two switches in a row. The later one must win, even over a reply for category 2 that
            // arrives afterwards.
            vm.selectCategory("2")
            vm.selectCategory("__all__")
        }
        compose.waitForIdle()
        // A fixed pause, so that a late reply for category 2 would have time to land before the
        // check.
        Thread.sleep(500)
        compose.waitForIdle()
        assertEquals("__all__", vm.state.value.selectedCategoryId)
        assertEquals(all, vm.state.value.channelsForCategory)
    }

    @Test fun aSinglePickCannotStart() {
        pickAndStart("Rai 1 HD")
        compose.waitFor("Scegli almeno 2 canali")
        assertEquals(MultiViewState.Phase.PICKING, vm.state.value.phase)
    }
}
