package com.lanvora.app.ui.epg

// Default per-item lambda for `items` that yields no value.
object ItemsDefaultContentTypeLambda : (Any?) -> Any? {
    /**
     * Ignores its argument, so null and non-null items alike map to null.
     */
    override fun invoke(item: Any?): Any? = null
}
