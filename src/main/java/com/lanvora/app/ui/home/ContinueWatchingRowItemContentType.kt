package com.lanvora.app.ui.home

// Maps a list index to the content type of the continue-watching item at that index.
class ContinueWatchingRowItemContentType(
    val contentType: Function1<ContinueWatchItem, Any?>,
    val items: List<ContinueWatchItem>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // Items with equal types can reuse each other's composition when they scroll.
        return contentType.invoke(items[index])
    }
}
