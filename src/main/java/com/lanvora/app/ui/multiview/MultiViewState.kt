/*
 * Immutable snapshot of the multi-view screen that is replaced by copying. It carries the
 * categories, the channel lists, the chosen stream ids, the playing cells and the search text.
 */
package com.lanvora.app.ui.multiview

import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream

data class MultiViewState(
    val phase: Phase = Phase.PICKING,
    val isLoading: Boolean = false,
    val categories: List<LiveCategory> = emptyList(),
    val selectedCategoryId: String = ALL,
    val allChannels: List<LiveStream> = emptyList(),
    val channelsForCategory: List<LiveStream> = emptyList(),
    val selectedIds: List<Int> = emptyList(),
    val cells: List<MultiViewCell> = emptyList(),
    val activeCell: Int = 0,
    val searchQuery: String = "",
    val error: String? = null,
) {
    enum class Phase { PICKING, PLAYING }

    /**
     * Recomputed on each read. A blank query returns channelsForCategory unchanged; otherwise
     * names are matched case-insensitively, so the query "news" keeps "World NEWS".
     */
    val filteredChannels: List<LiveStream>
        get() = if (searchQuery.isBlank()) channelsForCategory
        else channelsForCategory.filter { it.name.contains(searchQuery, ignoreCase = true) }

    companion object {
        const val ALL = "__all__"
    }
}
