/*
 * Maps a list index to its content type by applying contentType to that element.
 */
package com.lanvora.app.ui.movies

class CategoriesSidebarItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
