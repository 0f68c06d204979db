/*
 * Renders the fixed first entry of the category list, shown as selected when the state's selected
 * category id is "__all__"; activating it asks the view model to select that same id.
 */
package com.lanvora.app.ui.multiview

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.ui.channels.CategoryRow

class AllChannelsCategoryItem(
    private val state: MultiViewState,
    private val vm: MultiViewModel
): @Composable (TvLazyListItemScope) -> Unit {
    @Composable
    override fun invoke(
        itemScope: TvLazyListItemScope
    ) {
        // "__all__" is the pseudo-category that shows every channel
        val isSelected = state.selectedCategoryId == "__all__"
        CategoryRow("Tutti i canali", isSelected) { vm.selectCategory("__all__") }
    }
}
