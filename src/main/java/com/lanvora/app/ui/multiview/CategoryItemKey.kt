/*
 * Turns a list index into the key of that item.
 */
package com.lanvora.app.ui.multiview

class CategoryItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>
): Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
