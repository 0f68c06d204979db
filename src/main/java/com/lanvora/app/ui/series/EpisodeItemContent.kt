/*
 * Renders one episode row of a TV lazy list. Its click action either opens a resume prompt or
 * starts playback, and the row's progress and finished marks come from the current UI state.
 */
package com.lanvora.app.ui.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.Episode

class EpisodeItemContent(
    private val items: List<Any?>,
    private val stateDelegate: State<EpisodesUiState>,
    private val onEpisodeSelected: (String, String, String, Long) -> Unit,
    private val resumeChoice: MutableState<Triple<Episode, String, Long>?>
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        // Every item must be an Episode; any other value throws ClassCastException.
        val ep = items[index] as Episode
        // The action is rebuilt only when the episode, state holder or callback changes.
        val onEpisodeClick = remember(ep, stateDelegate, onEpisodeSelected) {
            ResumeOrSelectAction(ep, resumeChoice, onEpisodeSelected, stateDelegate)
        }
        EpisodeRow(
            episode = ep,
            onClick = onEpisodeClick,
            progressPct = stateDelegate.value.progressFor(ep.id),
            finished = stateDelegate.value.isFinished(ep.id)
        )
    }
}
