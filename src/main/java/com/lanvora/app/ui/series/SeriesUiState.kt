/*
 * Holds the whole series screen state in one value, starting as loading with empty lists and no
 * selection.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory

data class SeriesUiState(
    val isLoading: Boolean = true,
    val categories: List<SeriesCategory> = emptyList(),
    val selectedCategoryId: String? = null,
    val rawSeries: List<Series> = emptyList(),
    val series: List<Series> = emptyList(),
    val searchQuery: String = "",
    val favorites: Set<Int> = emptySet(),
    val error: String? = null,
) {
    /**
     * Reserved category ids for the built-in views, and a limit of 100 tied to the recent view.
     */
    companion object {
        const val ALL_CATEGORY_ID = "__all__"
        const val FAVORITES_CATEGORY_ID = "__favorites__"
        const val RECENT_CATEGORY_ID = "__recent__"
        const val RECENT_LIMIT = 100
    }
}
