/*
 * Renders one season row of a TV lazy list. The watched and total counts and the selected flag
 * come from the current UI state, and a click asks the view model to select that season.
 */
package com.lanvora.app.ui.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

class SeasonItemContent(
    private val items: List<Any?>,
    private val viewModel: EpisodesViewModel,
    private val stateDelegate: State<EpisodesUiState>
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, index: Int) {
        // Items must be season name strings; anything else throws ClassCastException.
        val s = items[index] as String
        val (watched, total) = stateDelegate.value.seasonProgress(s)
        val isSelected = s == stateDelegate.value.selectedSeason
        val onSelectSeason = remember(viewModel, s) { SelectSeasonAction(viewModel, s) }
        SeasonRow(
            season = s,
            isSelected = isSelected,
            onClick = onSelectSeason,
            watched = watched,
            total = total
        )
    }
}
