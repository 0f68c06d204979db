package com.lanvora.app.ui.continuewatching

/**
 * Index-based key shim around a `(ContinueItem) -> Any?` keyer.
 */
internal class ItemKeyAt(
    private val key: (ContinueItem) -> Any,
    private val items: List<ContinueItem>,
) : (Int) -> Any {
    /**
     * Index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
