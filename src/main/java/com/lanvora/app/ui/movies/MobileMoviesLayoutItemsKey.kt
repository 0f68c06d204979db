/*
 * Maps a grid index to its key by applying key to that element.
 */
package com.lanvora.app.ui.movies

class MobileMoviesLayoutItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
