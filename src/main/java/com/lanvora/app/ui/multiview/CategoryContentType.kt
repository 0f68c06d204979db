/*
 * Turns a list index into the content type of that item.
 */
package com.lanvora.app.ui.multiview

class CategoryContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
): Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
