/*
 * Content-type function that returns null for every item, so all sidebar items share one content
 * type.
 */
package com.lanvora.app.ui.series

object CategoriesSidebarNullContentType : Function1<Any?, Nothing?> {
    override fun invoke(`object`: Any?): Nothing? = null
}
