/*
 * Immutable snapshot of one search: the typed query and the live channels, movies and series
 * matching it.
 */
package com.lanvora.app.ui.search

import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.VodStream

data class SearchUiState(
    val query: String = "",
    val live: List<LiveStream> = emptyList(),
    val movies: List<VodStream> = emptyList(),
    val series: List<Series> = emptyList()
)
