/*
 * Click callback that sends the captured category's categoryId to onCategorySelected each time it
 * is invoked.
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveCategory

internal class CategorySelectAction(
    private val onCategorySelected: (String) -> Unit,
    private val cat: LiveCategory,
) : () -> Unit {
    override fun invoke() {
        onCategorySelected(cat.categoryId)
    }
}
