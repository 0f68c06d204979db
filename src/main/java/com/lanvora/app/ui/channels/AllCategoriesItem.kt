/*
 * Draws the fixed "Tutti i canali" row of a category list as a composable item lambda.
 */
package com.lanvora.app.ui.channels

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class AllCategoriesItem(
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
) : @Composable (TvLazyListItemScope) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope) {
        CategoryRow(
            label      = "Tutti i canali",
            isSelected = selectedCategoryId == "__all__",
            onClick    = { onCategorySelected("__all__") },
        )
    }
}
