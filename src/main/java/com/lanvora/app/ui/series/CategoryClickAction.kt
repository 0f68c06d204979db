/*
 * Click handler for one sidebar category: invoking it passes that category's id to the captured
 * selection callback.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.SeriesCategory

internal class CategoryClickAction(
    private val onCategorySelected: (String) -> Unit,
    private val category: SeriesCategory,
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(this.category.categoryId)
    }
}
