/*
 * Content-type function for stream lists that returns null for every item.
 */
package com.lanvora.app.ui.channels

object CompactItemsNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
