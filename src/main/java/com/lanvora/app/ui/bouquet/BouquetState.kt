/*
 * Immutable snapshot of the category editor: ordered categories, hidden ids, selected row and load
 * error.
 */
package com.lanvora.app.ui.bouquet

import com.lanvora.app.data.api.models.LiveCategory

data class BouquetState(
    val isLoading: Boolean = true,
    val categories: List<LiveCategory> = emptyList(),
    val hiddenIds: Set<String> = emptySet(),
    val selectedIndex: Int = 0,
    val error: String? = null,
)
