package com.lanvora.app.ui.movies

// Default key selector for items declared without one.
object MoviesGridItemsNullKey : (Any?) -> Nothing? {
    /**
     * A null key makes the grid fall back to its position-based default key.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
