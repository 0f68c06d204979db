package com.lanvora.app.ui.movies

import com.lanvora.app.data.api.models.VodStream

// Opens the movie, falling back to "mp4" when the stream has no container extension.
internal class MobileMoviesLayoutMovieClick(
    private val stream: VodStream,
    private val onMovieClick: (Int, String, String) -> Unit,
) : () -> Unit {
    /**
     * Fields are read at click time, so the handler holds only the stream reference and the
     * callback.
     */
    override fun invoke() {
        onMovieClick(stream.streamId, stream.containerExtension ?: "mp4", stream.name)
    }
}
