package com.lanvora.app.ui.home

// Maps a list index to the key of the item at that index.
internal class RecentCarouselKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * index must be within items, and key must return a non-null value.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
