package com.lanvora.app.ui.home

// Maps a list index to the key of the continue-watching item at that index.
class ContinueWatchingRowItemKey(
    val key: Function1<ContinueWatchItem, Any>,
    val items: List<ContinueWatchItem>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        // The keys returned must be unique within the row, or the lazy list rejects them.
        return key.invoke(items[index])
    }
}
