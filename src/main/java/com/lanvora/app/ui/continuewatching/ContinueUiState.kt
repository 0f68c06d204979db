/*
 * Screen state of resumable and watched items; by default it is loading with both lists empty.
 */
package com.lanvora.app.ui.continuewatching

data class ContinueUiState(
    /** Resumable items. */
    val items: List<ContinueItem> = emptyList(),
    /** Watched history. */
    val watched: List<ContinueItem> = emptyList(),
    val loading: Boolean = true,
)
