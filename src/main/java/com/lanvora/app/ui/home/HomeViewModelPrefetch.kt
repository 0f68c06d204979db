package com.lanvora.app.ui.home

import com.lanvora.app.data.repository.ChannelsSource
import kotlin.collections.randomOrNull
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Launches the home screen prefetches on [scope]: three preliminary loads, the VOD catalogue
 * with the recent-movies and featured-movies rows, the series categories, and the series
 * catalogue with the series carousel and featured-series rows.
 *
 * Returns the job of the last launch (the series catalogue load).
 */
internal fun HomeViewModel.launchPrefetches(
    scope: CoroutineScope,
    source: ChannelsSource,
): Job {
    // These launches are independent, and no order is guaranteed among them.
    scope.launch { prefetchCategories(source) }
    scope.launch { prefetchChannels(source) }
    scope.launch { prefetchVodCategories(source) }
    // Fetch recently added movies
    scope.launch {
        val rawVodResult =
            source.getVodStreams(null) // No category filter = all movies
        // A failed fetch becomes an empty list, so hasVod is false. vodLoaded is still false
        // only for a failure, not for an empty catalogue.
        val rawVod = rawVodResult.getOrElse { emptyList() }
        // Must be assigned before refreshContinueWatchingPosters reads it. With duplicate
        // streamIds, the last entry wins.
        this@launchPrefetches.vodById = rawVod.associateBy { it.streamId }
        refreshContinueWatchingPosters() // vodById now populated — fill in any live posters
        // ── Featured Movies carousel ──────────────────────────────────────────
        // Get the 30 most recently added movies that have a poster
        val moviesWithPosters =
            rawVod.filter { !it.streamIcon.isNullOrBlank() && it.streamIcon.startsWith("http") }
        val recentMovies =
            moviesWithPosters
                .filter { (it.added?.toLongOrNull() ?: 0L) > 0L }
                .sortedByDescending { it.added?.toLongOrNull() ?: 0L }
                .take(30)
        // Falls back to a single random movie with a poster. If none has one, any movie is used,
        // even without a poster. An empty catalogue gives an empty list.
        this@launchPrefetches.featuredMoviesRaw =
            recentMovies
                .map { m ->
                    FeaturedFilm(
                        streamId = m.streamId,
                        title = m.name,
                        posterUrl = m.streamIcon,
                        extension = m.containerExtension ?: "mp4",
                    )
                }.ifEmpty {
                    (moviesWithPosters.randomOrNull() ?: rawVod.randomOrNull())
                        ?.let {
                            listOf(
                                FeaturedFilm(
                                    it.streamId,
                                    it.name,
                                    it.streamIcon,
                                    it.containerExtension ?: "mp4",
                                ),
                            )
                        }
                        ?: emptyList()
                }
        // Unlike the featured row, this keeps movies without a poster. It drops those whose added
        // is missing, not numeric or not positive.
        val carouselItems =
            rawVod.mapNotNull { m ->
                val ts = m.added?.toLongOrNull() ?: return@mapNotNull null
                if (ts <= 0L) return@mapNotNull null
                CarouselItem(
                    streamId = m.streamId,
                    title = m.name,
                    posterUrl = m.streamIcon,
                    addedTimestamp = ts,
                    isSeries = false,
                    extension = m.containerExtension ?: "mp4",
                )
            }
        _state.update {
            it.copy(
                recentMovies = carouselItems.sortedByDescending { c -> c.addedTimestamp }.take(20),
                vodLoaded = rawVodResult.isSuccess,
                hasVod = rawVod.isNotEmpty(),
            )
        }
        // Both catalogue loads run concurrently and each rebuilds the featured rows, so either may
        // finish first.
        rebuildFeatured()
    }
    // The result and any failure are discarded here.
    scope.launch { runCatching { source.getSeriesCategories() } }
    // Fetch recently added series
    return scope.launch {
        // The series have no added time, so the id stands in as addedTimestamp: the carousel
        // treats a larger seriesId as newer.
        val rawSeriesResult = source.getSeries(null)
        val rawSeries = rawSeriesResult.getOrElse { emptyList() }
        val seriesItems =
            rawSeries.map { s ->
                CarouselItem(
                    streamId = s.seriesId,
                    title = s.name,
                    posterUrl = s.cover,
                    addedTimestamp = s.seriesId.toLong(),
                    isSeries = true,
                )
            }
        // ── Featured Series carousel ──────────────────────────────────────────
        val seriesWithPosters =
            rawSeries.filter { !it.cover.isNullOrBlank() && it.cover.startsWith("http") }
        this@launchPrefetches.featuredSeriesRaw =
            seriesWithPosters
                .sortedByDescending { it.seriesId }
                .take(15) // no timestamp; seriesId as proxy for "recent"
                .map { s ->
                    FeaturedFilm(
                        streamId = s.seriesId,
                        title = s.name,
                        posterUrl = s.cover,
                        isSeries = true,
                    )
                }
        _state.update {
            it.copy(
                recentSeries = seriesItems.sortedByDescending { c -> c.addedTimestamp }.take(20),
                seriesLoaded = rawSeriesResult.isSuccess,
                hasSeries = rawSeries.isNotEmpty(),
            )
        }
        rebuildFeatured()
    }
}
