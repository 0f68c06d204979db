/*
 * Turns a list index into a content type by applying contentType to items[index].
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveCategory

class CategoryItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<LiveCategory>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
