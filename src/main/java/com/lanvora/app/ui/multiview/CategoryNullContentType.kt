package com.lanvora.app.ui.multiview

/**
 * Returns null for any item, so all items share one content type.
 */
object CategoryNullContentType: Function1<Any?, Void?> {
    override fun invoke(item: Any?): Nothing? = null
}
