/*
 * Favorite toggle for one movie: passes the movie's streamId to onToggleFavorite.
 */
package com.lanvora.app.ui.movies

import com.lanvora.app.data.api.models.VodStream

internal class MoviesGridFavoriteToggle(
    private val onToggleFavorite: (Int) -> Unit,
    private val movie: VodStream,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(movie.streamId)
    }
}
