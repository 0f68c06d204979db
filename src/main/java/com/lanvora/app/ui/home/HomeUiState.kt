/*
 * Immutable snapshot of the home screen's account details, content rows, per-catalog load flags
 * and optional error; its two getters are recomputed from the stored fields on every read, so each
 * copy stays consistent.
 */
package com.lanvora.app.ui.home

/**
 * The defaults describe the state before any data arrives: isLoading starts true and daysRemaining
 * is -1.
 */
data class HomeUiState(
    val username: String = "",
    val expDateFormatted: String = "",
    val daysRemaining: Int = -1,
    val isExpiringSoon: Boolean = false,
    val isExpired: Boolean = false,
    val activeConnections: String = "",
    val maxConnections: String = "",
    val isStalker: Boolean = false,

    val isLoading: Boolean = true,
    val continueWatching: List<ContinueWatchItem> = emptyList(),
    val continueMoviesCount: Int = 0,
    val continueSeriesCount: Int = 0,
    val featured: FeaturedFilm? = null,
    val featuredList: List<FeaturedFilm> = emptyList(),
    val featuredMovies: List<FeaturedFilm> = emptyList(),
    val featuredSeries: List<FeaturedFilm> = emptyList(),
    val recentMovies: List<CarouselItem> = emptyList(),
    val recentSeries: List<CarouselItem> = emptyList(),
    val vodLoaded: Boolean = false,
    val seriesLoaded: Boolean = false,
    val hasVod: Boolean = false,
    val hasSeries: Boolean = false,
    val error: String? = null
) {
    /**
     * maxConnections is kept as text, so a blank or non-numeric value falls back to 1 and disables
     * multi-stream; "2" parses to 2, and 2 > 1 gives true.
     */
    val multiStreamEnabled: Boolean get() = (maxConnections.toIntOrNull() ?: 1) > 1

    /** True only once both catalogs have loaded and both turned out empty. */
    val emptyCatalog: Boolean get() = vodLoaded && seriesLoaded && !hasVod && !hasSeries
}
