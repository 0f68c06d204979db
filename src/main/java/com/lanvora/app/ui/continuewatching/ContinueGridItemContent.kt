package com.lanvora.app.ui.continuewatching

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/**
 * Single grid cell composable: combines the "forget or mark watched" and "open
 * and play" actions and delegates to [ContinueCard].
 */
internal class ContinueGridItemContent(
    private val items: List<ContinueItem>,
    private val accent: Color,
    private val kind: ContinueKind,
    private val viewModel: ContinueWatchingViewModel,
    private val scope: CoroutineScope,
    private val onPlay: (PlaybackTarget) -> Unit,
    private val showWatchedState: MutableState<Boolean>,
    private val openingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScopeReceiver: LazyGridItemScope, index: Int) {
        val item = items[index]
        val showSeriesSubtitle = kind == ContinueKind.SERIES
        // Reading the state during composition recomposes the cell when it flips.
        val isCompleted = showWatchedState.value

        // showWatchedState is left out of the keys because the action reads it at click time.
        val onForgetOrMark: () -> Unit = remember(viewModel, item) {
            ForgetOrMarkWatchedAction(viewModel, item, showWatchedState)
        }

        // openingState is one instance shared by every cell, so a pending open blocks clicks on
        // all cards.
        val onOpen: () -> Unit = remember(scope, viewModel, item, onPlay) {
            OpenAndPlayAction(scope, openingState, viewModel, item, onPlay)
        }

        ContinueCard(
            item = item,
            accent = accent,
            showSeriesSubtitle = showSeriesSubtitle,
            isCompleted = isCompleted,
            onRemove = onForgetOrMark,
            onOpen = onOpen,
        )
    }
}
