package com.lanvora.app.ui.movies

import com.lanvora.app.data.api.models.VodStream

// Opens the movie, falling back to "mp4" when the stream has no container extension.
internal class MoviesGridMovieClick(
    private val onMovieClick: (Int, String, String) -> Unit,
    private val movie: VodStream,
) : () -> Unit {
    /**
     * Uses the same "mp4" fallback as the mobile layout, so both layouts open a movie with the
     * same arguments.
     */
    override fun invoke() {
        onMovieClick(movie.streamId, movie.containerExtension ?: "mp4", movie.name)
    }
}
