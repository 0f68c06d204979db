package com.lanvora.app.ui.continuewatching

/** Content-type-index shim: routes [contentType] to the row at [index]. */
internal class ItemContentTypeAt(
    private val contentType: (ContinueItem) -> Any?,
    private val items: List<ContinueItem>,
) : (Int) -> Any? {
    /**
     * Index must be within items, otherwise this throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
