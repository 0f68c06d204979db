package com.lanvora.app.ui.series

/**
 * Returns null for every item, so all items share one content type.
 */
object ItemsNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
