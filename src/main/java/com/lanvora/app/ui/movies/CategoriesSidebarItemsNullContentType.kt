package com.lanvora.app.ui.movies

// Default content type selector for items declared without one.
object CategoriesSidebarItemsNullContentType : (Any?) -> Nothing? {
    /**
     * A null content type makes every item share the list's default content type.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
