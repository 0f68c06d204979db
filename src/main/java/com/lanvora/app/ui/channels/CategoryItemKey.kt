/*
 * Turns a list index into a lazy-list key by passing items[index] to the key function.
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveCategory

class CategoryItemKey(
    private val key: (Any?) -> Any,
    private val items: List<LiveCategory>,
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key(items[index])
}
