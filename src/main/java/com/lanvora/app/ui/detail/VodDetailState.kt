/*
 * Immutable state for a VOD detail screen, holding provider data, optional TMDB fields and a load
 * error in one value.
 */
package com.lanvora.app.ui.detail

import com.lanvora.app.data.api.models.VodInfoData

/**
 * The defaults describe a screen that is still loading, with no data, an mp4 extension and resume
 * at zero, and every TMDB field is null until it is set.
 */
data class VodDetailState(
    val isLoading: Boolean = true,
    val info: VodInfoData? = null,
    val posterUrl: String? = null,
    val backdropUrl: String? = null,
    val title: String = "",
    val extension: String = "mp4",
    val resumeMs: Long = 0L,
    val isFavorite: Boolean = false,
    // ── TMDB enrichment ───────────────────────────────────────────────────────
    val tmdbPlot: String? = null,
    val tmdbRating: Double? = null,
    val tmdbCast: String? = null,
    val tmdbDirector: String? = null,
    val tmdbGenres: String? = null,
    val tmdbReleaseDate: String? = null,
    val tmdbRuntime: Int? = null,
    val error: String? = null
)
