/*
 * Turns a stream-list index into a content type by applying contentType to items[index].
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

class CompactItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<LiveStream>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
