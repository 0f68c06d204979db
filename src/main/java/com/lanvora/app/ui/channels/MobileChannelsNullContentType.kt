package com.lanvora.app.ui.channels

/** contentType par défaut : null pour chaque item. */
internal object MobileChannelsNullContentType : (Any) -> Nothing? {
    /**
     * Every item gets the same null, so all items share one content type.
     */
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
}
