/*
 * Immutable snapshot of the channels screen, holding the category and channel lists, search and
 * favorites inputs, parental-PIN gating, program-guide data and the focused channel.
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream

/**
 * The defaults describe the first render: isLoading starts true, with empty collections and no
 * selection, focus or error.
 */
data class ChannelsUiState(
    val isLoading: Boolean = true,
    val categories: List<LiveCategory> = emptyList(),
    val selectedCategoryId: String? = null,
    val channels: List<LiveStream> = emptyList(),
    val rawChannels: List<LiveStream> = emptyList(),
    val favorites: Set<Int> = emptySet(),
    val searchQuery: String = "",
    val requiresParentalPin: Boolean = false,
    val pendingCategoryId: String? = null,
    val epgByChannel: Map<Int, EpgProgram> = emptyMap(),
    val focusedChannelId: Int? = null,
    val focusedChannelUrl: String? = null,
    val focusedChannelEpg: List<EpgProgram> = emptyList(),
    val error: String? = null,
) {
    /**
     * Reserved string ids for the all and favorites pseudo-categories, compared against
     * selectedCategoryId.
     */
    companion object {
        const val ALL_CATEGORY_ID = "__all__"
        const val FAVORITES_CATEGORY_ID = "__favorites__"
    }
}
