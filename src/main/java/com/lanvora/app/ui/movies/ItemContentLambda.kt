/*
 * Builds each movie grid cell by looking up the movie at an index, marking it favorite when its
 * streamId is in favorites, and handing MoviePoster per-movie handlers built from the shared
 * callbacks.
 */
package com.lanvora.app.ui.movies

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

import com.lanvora.app.data.api.models.VodStream

// Renders the poster of the movie at the given index in the grid.
class ItemContentLambda(
    private val items: List<VodStream>,
    private val favorites: Set<Int>,
    private val onToggleFavorite: (Int) -> Unit,
    private val onMovieClick: (Int, String, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        // Throws when index is outside items, so the grid's item count must match this list.
        val movie = items[index]
        // Keying remember on the callback and movie keeps the same handler objects across
        // recompositions until either one changes.
        MoviePoster(
            movie = movie,
            isFavorite = movie.streamId in favorites,
            onToggleFavorite = remember(onToggleFavorite, movie) { MoviesGridFavoriteToggle(onToggleFavorite, movie) },
            onMovieClick = remember(onMovieClick, movie) { MoviesGridMovieClick(onMovieClick, movie) },
        )
    }
}
