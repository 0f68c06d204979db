package com.lanvora.app.ui.movies

// Default key selector for items declared without one.
object CategoriesSidebarItemsNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the list fall back to its position-based default key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
