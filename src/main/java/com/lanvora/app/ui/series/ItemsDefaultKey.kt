package com.lanvora.app.ui.series

/**
 * Returns null for every item, so no item gets a key of its own.
 */
object ItemsDefaultKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
