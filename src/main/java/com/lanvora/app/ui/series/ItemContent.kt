/*
 * Renders the episode row at a lazy-list index, binding the click to that episode and reading its
 * progress and finished flag from state.
 */
package com.lanvora.app.ui.series

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanvora.app.data.api.models.Episode

class ItemContent(
    private val items: List<Episode>,
    private val onEpisodeClick: (Episode) -> Unit,
    private val state: EpisodesUiState
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) = with(itemScope) {
        // An index outside items throws.
        val ep = items[index]
        val onEpisodeClickAtIndex = { onEpisodeClick(ep) }
        EpisodeRow(
            ep,
            onEpisodeClickAtIndex,
            state.progressFor(ep.id),
            state.isFinished(ep.id)
        )
    }
}
