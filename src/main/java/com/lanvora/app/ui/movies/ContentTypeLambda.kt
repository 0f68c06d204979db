package com.lanvora.app.ui.movies

// Resolves the content type of the item at the given index.
class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws for an index outside items, so counts must match.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
