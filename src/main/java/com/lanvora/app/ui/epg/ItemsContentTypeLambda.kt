/*
 * Maps a list index to its item's content type through the given function.
 */
package com.lanvora.app.ui.epg

class ItemsContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
