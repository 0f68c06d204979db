/*
 * Renders one category row by index, shown as selected when its id equals the state's selected
 * category id; activating it selects that category through the view model.
 */
package com.lanvora.app.ui.multiview

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.ui.channels.CategoryRow

class CategoryItem(
    private val items: List<Any?>,
    private val state: MultiViewState,
    private val vm: MultiViewModel
): @Composable (TvLazyListItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: TvLazyListItemScope,
        index: Int
    ) {
        // The cast throws ClassCastException if the item at this index is not a LiveCategory.
        val cat = items[index] as LiveCategory
        val isSelected = state.selectedCategoryId == cat.categoryId
        CategoryRow(cat.categoryName, isSelected) { vm.selectCategory(cat.categoryId) }
    }
}
