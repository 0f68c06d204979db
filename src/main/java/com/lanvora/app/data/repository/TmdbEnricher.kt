/*
 * Turns a movie or TV title, with an optional year, into display metadata from TMDB. It searches,
 * takes the first result, fetches that item's full record and maps it into a flat data class whose
 * fields are all nullable. Both lookups return null when TMDB is disabled, the search is empty or
 * a call throws, but cancellation is rethrown. Only the movie path records why it returned null,
 * in a shared field that each later call overwrites.
 */
package com.lanvora.app.data.repository

import android.util.Log
import com.lanvora.app.data.api.TmdbClient
import com.lanvora.app.data.api.TmdbImages
import com.lanvora.app.data.api.TmdbMovie
import com.lanvora.app.data.api.TmdbTv
import kotlinx.coroutines.CancellationException

object TmdbEnricher {

    /**
     * Every field defaults to null so a sparse TMDB record still maps; genres, director and cast
     * arrive as comma-separated text.
     */
    data class EnrichedMovie(
        val title: String? = null,
        val originalTitle: String? = null,
        val plot: String? = null,
        val posterUrl: String? = null,
        val backdropUrl: String? = null,
        val rating: Double? = null,
        val releaseDate: String? = null,
        val runtime: Int? = null,
        val genres: String? = null,
        val director: String? = null,
        val cast: String? = null,
        val trailerKey: String? = null
    )

    data class EnrichedTv(
        val name: String? = null,
        val plot: String? = null,
        val posterUrl: String? = null,
        val backdropUrl: String? = null,
        val rating: Double? = null,
        val firstAirDate: String? = null,
        val numberOfSeasons: Int? = null,
        val genres: String? = null,
        val cast: String? = null,
        val trailerKey: String? = null
    )

    /** Last error captured during the most recent enrichMovie call (null on success,
     *  "no match" when the search found nothing). */
    @Volatile var lastErrorMessage: String? = null
        /**
         * Only this object writes the field, and it reflects whichever enrichMovie call wrote
         * last.
         */
        private set

    /** Looks up a movie by title (+ optional year) and returns enriched metadata, or null if there is no match or the lookup fails. */
    suspend fun enrichMovie(title: String, year: Int? = null): EnrichedMovie? {
        if (!TmdbClient.enabled) {
            lastErrorMessage = "TMDB disabled"
            return null
        }
        return try {
            val candidates = TmdbClient.api.searchMovie(TmdbClient.apiKey, title, year).results
            // The first search hit is taken as the match; the return inside run exits enrichMovie
            // with null before any detail request.
            val hit = candidates.firstOrNull() ?: run {
                lastErrorMessage = "no match"
                return null
            }
            val detail = TmdbClient.api.getMovie(hit.id, TmdbClient.apiKey)
            lastErrorMessage = null
            detail.toEnriched()
        } catch (t: Throwable) {
            // Catching Throwable would otherwise swallow CancellationException and let a cancelled
            // coroutine carry on as an ordinary failure.
            if (t is CancellationException) throw t
            // Keeps the exception's class name plus at most 140 characters of its message.
            lastErrorMessage = "${t::class.simpleName}: ${t.message?.take(140)}"
            Log.w("LanvoRa-Tmdb", "enrichMovie('$title') failed", t)
            null
        }
    }

    suspend fun enrichTv(name: String, year: Int? = null): EnrichedTv? {
        // Unlike enrichMovie, this path never touches lastErrorMessage.
        if (!TmdbClient.enabled) return null
        return try {
            val hit = TmdbClient.api.searchTv(TmdbClient.apiKey, name, year).results.firstOrNull() ?: return null
            TmdbClient.api.getTv(hit.id, TmdbClient.apiKey).toEnriched()
        } catch (t: Throwable) {
            // A cancelled caller stays cancelled; other failures read as no match.
            if (t is CancellationException) throw t
            null
        }
    }

    /**
     * An empty genre list joins to a blank string, which ifBlank turns into null. Cast is the five
     * lowest order values, so orders 3, 0, 7, 1, 2, 5 give the names at 0, 1, 2, 3 and 5. The
     * trailer is the first YouTube trailer or teaser in list order.
     */
    private fun TmdbMovie.toEnriched(): EnrichedMovie = EnrichedMovie(
        title = title,
        originalTitle = originalTitle,
        plot = overview,
        posterUrl = TmdbImages.poster(posterPath, "w780"),
        backdropUrl = TmdbImages.backdrop(backdropPath, "w1280"),
        rating = voteAverage,
        releaseDate = releaseDate,
        runtime = runtime,
        genres = genres.joinToString(", ") { it.name }.ifBlank { null },
        director = credits?.crew?.firstOrNull { it.job == "Director" }?.name,
        cast = credits?.cast?.sortedBy { it.order }?.take(5)?.joinToString(", ") { it.name },
        trailerKey = videos?.results?.firstOrNull {
            (it.type == "Trailer" || it.type == "Teaser") && it.site == "YouTube"
        }?.key
    )

    /**
     * Uses the same image sizes and the same genre, cast and trailer rules as the movie mapping,
     * but has no director.
     */
    private fun TmdbTv.toEnriched(): EnrichedTv = EnrichedTv(
        name = name,
        plot = overview,
        posterUrl = TmdbImages.poster(posterPath, "w780"),
        backdropUrl = TmdbImages.backdrop(backdropPath, "w1280"),
        rating = voteAverage,
        firstAirDate = firstAirDate,
        numberOfSeasons = numberOfSeasons,
        genres = genres.joinToString(", ") { it.name }.ifBlank { null },
        cast = credits?.cast?.sortedBy { it.order }?.take(5)?.joinToString(", ") { it.name },
        trailerKey = videos?.results?.firstOrNull {
            (it.type == "Trailer" || it.type == "Teaser") && it.site == "YouTube"
        }?.key
    )
}
