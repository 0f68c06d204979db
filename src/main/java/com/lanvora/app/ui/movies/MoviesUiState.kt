/*
 * Holds one immutable snapshot of the movies screen: the loading flag, categories and the selected
 * one, the raw and shown movie lists, the search text, favorite ids and an error.
 */
package com.lanvora.app.ui.movies

import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream

data class MoviesUiState(
    val isLoading: Boolean = true,
    val categories: List<VodCategory> = emptyList(),
    val selectedCategoryId: String? = null,
    val rawMovies: List<VodStream> = emptyList(),
    val movies: List<VodStream> = emptyList(),
    val searchQuery: String = "",
    val favorites: Set<Int> = emptySet(),
    val error: String? = null
) {
    companion object {
        /**
         * String ids for the built-in views, which selectedCategoryId can hold alongside real
         * category ids.
         */
        const val ALL_CATEGORY_ID      = "__all__"
        const val FAVORITES_CATEGORY_ID = "__favorites__"
        const val RECENT_CATEGORY_ID   = "__recent__"
        const val RECENT_LIMIT = 100
    }
}
