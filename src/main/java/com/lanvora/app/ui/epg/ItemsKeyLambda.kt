/*
 * Maps a list index to its item's key through the given function.
 */
package com.lanvora.app.ui.epg

class ItemsKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
