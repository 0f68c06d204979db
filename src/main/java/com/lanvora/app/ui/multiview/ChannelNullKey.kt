package com.lanvora.app.ui.multiview

/**
 * Returns null for any item, so no item gets its own key.
 */
object ChannelNullKey: Function1<Any?, Void?> {
    override fun invoke(index: Any?): Nothing? = null
}
