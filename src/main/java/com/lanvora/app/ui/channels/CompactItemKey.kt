/*
 * Turns a stream-list index into a lazy-list key through key(items[index]).
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

class CompactItemKey(
    private val key: (Any?) -> Any,
    private val items: List<LiveStream>,
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key(items[index])
}
