/*
 * Shows the film part of the search results as a header with the movie count, then a horizontal TV
 * row with one MovieCard per movie. The class holds the shared search state and the detail
 * callback, and Content runs inside a TV lazy-list item scope. Each card's click forwards the
 * movie's streamId, name and cover to onMovieDetail.
 */
package com.lanvora.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow

/** Sezione "FILM": riga di [MovieCard] (clic → `onMovieDetail`). */
internal class MovieSearchSection(
    private val state: State<SearchUiState>,
    private val onMovieDetail: (streamId: Int, name: String, cover: String) -> Unit,
) {
    @Composable
    fun TvLazyListItemScope.Content() {
        Column {
            SectionHeader("FILM", "${searchUiState(state).movies.size} risultati")
            Spacer(Modifier.height(8.dp))
            TvLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The list is read again inside the row lambda, so the items and the header count
                // come from the same state.
                val movies = searchUiState(state).movies
                items(
                    count = movies.size,
                    key = { movies[it].streamId },
                ) { i ->
                    val m = movies[i]
                    // The click lambda is rebuilt only when the movie or the callback changes, so
                    // MovieCard gets the same instance across recompositions. A null coverUrl is
                    // passed as "".
                    val onDetail = remember(m, onMovieDetail) {
                        { onMovieDetail(m.streamId, m.name, m.coverUrl.orEmpty()) }
                    }
                    MovieCard(m, onDetail)
                }
            }
        }
    }
}
