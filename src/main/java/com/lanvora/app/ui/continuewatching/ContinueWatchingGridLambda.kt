/*
 * Builds the Continue Watching grid cells. The class is a function over LazyGridScope that
 * forwards its captured arguments to addContinueItems, which registers one cell per item. Each
 * cell is keyed by the item's mediaKey, gets a null content type, and is drawn by one shared
 * ContinueGridItemContent.
 */
package com.lanvora.app.ui.continuewatching

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope

/**
 * Grid content builder that adds the Continue Watching cards to a [LazyGridScope].
 */
internal class ContinueWatchingGridLambda(
    private val items: List<ContinueItem>,
    private val accent: Color,
    private val kind: ContinueKind,
    private val viewModel: ContinueWatchingViewModel,
    private val scope: CoroutineScope,
    private val onPlay: (PlaybackTarget) -> Unit,
    private val showWatchedState: MutableState<Boolean>,
    private val openingState: MutableState<Boolean>,
) : (LazyGridScope) -> Unit {
    override fun invoke(receiver: LazyGridScope) {
        addContinueItems(
            items = items,
            accent = accent,
            kind = kind,
            viewModel = viewModel,
            scope = scope,
            onPlay = onPlay,
            showWatchedState = showWatchedState,
            openingState = openingState,
            gridScope = receiver,
        )
    }
}

/** Una cella per titolo, chiave = mediaKey. */
internal fun addContinueItems(
    items: List<ContinueItem>,
    accent: Color,
    kind: ContinueKind,
    viewModel: ContinueWatchingViewModel,
    scope: CoroutineScope,
    onPlay: (PlaybackTarget) -> Unit,
    showWatchedState: MutableState<Boolean>,
    openingState: MutableState<Boolean>,
    gridScope: LazyGridScope,
) {
    // A single content instance serves every cell and reads items[index] each time a cell
    // composes.
    val content = ContinueGridItemContent(items, accent, kind, viewModel, scope, onPlay, showWatchedState, openingState)
    // The count, the key shim and the content-type shim all read the same items list, so every
    // index from 0 to items.size - 1 resolves. The grid needs unique keys, so mediaKey values must
    // be distinct.
    gridScope.items(
        count = items.size,
        key = ItemKeyAt({ it.mediaKey }, items),
        contentType = ItemContentTypeAt(DefaultItemContentType, items),
    ) { index -> content(this, index) }
}
