/*
 * Holds every argument of one MoviesScreen call, including the modifier and the two changed flag
 * words. When invoked with a composer and new flags, it forwards all of them unchanged, in the
 * same order, back into MoviesScreen.
 */
package com.lanvora.app.ui.movies

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

// Restart lambda: re-runs the composable with the arguments captured at its last composition.
class MoviesScreenRestart(
    private val selectedCategoryId: String,
    private val categories: List<Any?>,
    private val searchQuery: String,
    private val errorMessage: String,
    private val emptyMessage: String,
    private val onCategorySelected: (String) -> Unit,
    private val onToggleFavorite: (Int) -> Unit,
    private val onRefresh: () -> Unit,
    private val onSearch: () -> Unit,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
) : (Composer, Int) -> Unit {
    /**
     * flags comes from whoever invokes this lambda, while changed and changed1 stay as they were
     * captured.
     */
    override fun invoke(composer: Composer, flags: Int) {
        MoviesScreen(
            selectedCategoryId,
            categories,
            searchQuery,
            errorMessage,
            emptyMessage,
            onCategorySelected,
            onToggleFavorite,
            onRefresh,
            onSearch,
            modifier,
            changed,
            changed1,
            composer,
            flags,
        )
    }
}
