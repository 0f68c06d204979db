/*
 * Draws one category row from an indexed lazy-list slot, marking it selected when its categoryId
 * equals the current selection.
 */
package com.lanvora.app.ui.channels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.LiveCategory

class CategoryItemContent(
    private val items: List<LiveCategory>,
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
) : @Composable (TvLazyListItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope, i: Int) {
        // i is the lazy list's item index and must be below items.size, or this lookup throws.
        val cat = items[i]
        CategoryRow(
            label = cat.categoryName,
            isSelected = selectedCategoryId == cat.categoryId,
            onClick = remember(onCategorySelected, cat) { CategorySelectAction(onCategorySelected, cat) },
        )
    }
}
