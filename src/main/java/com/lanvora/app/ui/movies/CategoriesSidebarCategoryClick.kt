/*
 * Click handler for one sidebar category: reports that category's categoryId to
 * onCategorySelected.
 */
package com.lanvora.app.ui.movies

import com.lanvora.app.data.api.models.VodCategory

internal class CategoriesSidebarCategoryClick(
    private val onCategorySelected: (String) -> Unit,
    private val cat: VodCategory,
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(cat.categoryId)
    }
}
