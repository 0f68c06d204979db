/*
 * Content-type function that returns null for any item it is given.
 */
package com.lanvora.app.ui.channels

object CategoryItemsNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
