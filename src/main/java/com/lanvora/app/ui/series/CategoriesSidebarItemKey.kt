/*
 * Maps a list index to the stable key of the category at that index by applying the captured key
 * function.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.SeriesCategory

class CategoriesSidebarItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<SeriesCategory>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = this.key.invoke(this.items.get(index))
}
