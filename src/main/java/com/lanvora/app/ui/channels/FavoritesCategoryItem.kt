/*
 * Draws the "⭐ Preferiti" category row, which is selected when the current id is "__favorites__"
 * and sends that same id when clicked.
 */
package com.lanvora.app.ui.channels

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class FavoritesCategoryItem(
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
    private val firstCategoryFocus: FocusRequester,
) : @Composable (TvLazyListItemScope) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope) {
        CategoryRow(
            label      = "⭐ Preferiti",
            isSelected = selectedCategoryId == "__favorites__",
            onClick    = { onCategorySelected("__favorites__") },
            focusRequester = firstCategoryFocus
        )
    }
}
