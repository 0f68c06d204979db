/*
 * Maps a list index to its key by applying key to that element.
 */
package com.lanvora.app.ui.movies

class CategoriesSidebarItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
