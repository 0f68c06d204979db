package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

/** contentType de l'item à l'index donné, calculé par [contentType]. */
internal class MobileChannelsContentTypeFn(
    private val contentType: (LiveStream) -> Any?,
    private val items: List<LiveStream>
) : (Int) -> Any? {
    /**
     * index must be within [items]; a null from [contentType] is a valid type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
