/*
 * Maps a list index to its item's key through key.
 */
package com.lanvora.app.ui.series

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
