package com.lanvora.app.ui.home

// Maps a list index to the content type of the item at that index.
internal class RecentCarouselContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Unlike the key selector, contentType may return null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
