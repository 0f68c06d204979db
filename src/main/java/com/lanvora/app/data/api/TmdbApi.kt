/*
 * Declares the Retrofit endpoints for TMDb v3 title search and details, plus the serializable
 * models their JSON decodes into and a helper that builds image URLs. A caller searches by title,
 * optionally narrowed by year, to get hit ids, then fetches one id with getMovie or getTv. Their
 * default append_to_response asks for credits and videos in the same reply. Every model field
 * except the hit id has a default, so missing keys decode to null or an empty list. Each call
 * sends the api key as a query parameter.
 */
package com.lanvora.app.data.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** TMDb v3: ricerca per titolo e dettaglio con crediti e video in una sola chiamata. */
interface TmdbApi {
    /**
     * Hits carry only the id. When year is null, Retrofit leaves it out of the query, so the
     * search is not filtered by year.
     */
    @GET("search/movie")
    suspend fun searchMovie(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
        @Query("year") year: Int? = null,
    ): TmdbSearch

    /**
     * TV searches filter on first_air_date_year instead of year, but decode into the same
     * TmdbSearch as movie searches.
     */
    @GET("search/tv")
    suspend fun searchTv(
        @Query("api_key") apiKey: String,
        @Query("query") query: String,
        @Query("first_air_date_year") year: Int? = null,
    ): TmdbSearch

    /**
     * The default append value fills credits and videos in the one reply; passing another value
     * leaves those fields null unless it names them.
     */
    @GET("movie/{id}")
    suspend fun getMovie(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") append: String = "credits,videos",
    ): TmdbMovie

    @GET("tv/{id}")
    suspend fun getTv(
        @Path("id") id: Int,
        @Query("api_key") apiKey: String,
        @Query("append_to_response") append: String = "credits,videos",
    ): TmdbTv
}

@Serializable
data class TmdbSearch(val results: List<TmdbSearchHit> = emptyList())

@Serializable
data class TmdbSearchHit(val id: Int)

@Serializable
data class TmdbGenre(val name: String)

@Serializable
data class TmdbCrew(val name: String, val job: String? = null)

@Serializable
data class TmdbCredits(val cast: List<TmdbCast> = emptyList(), val crew: List<TmdbCrew> = emptyList())

@Serializable
data class TmdbVideo(val key: String, val site: String? = null, val type: String? = null)

@Serializable
data class TmdbVideos(val results: List<TmdbVideo> = emptyList())

@Serializable
data class TmdbMovie(
    val title: String? = null,
    @SerialName("original_title") val originalTitle: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double? = null,
    @SerialName("release_date") val releaseDate: String? = null,
    val runtime: Int? = null,
    val genres: List<TmdbGenre> = emptyList(),
    val credits: TmdbCredits? = null,
    val videos: TmdbVideos? = null,
)

@Serializable
data class TmdbTv(
    val name: String? = null,
    val overview: String? = null,
    @SerialName("poster_path") val posterPath: String? = null,
    @SerialName("backdrop_path") val backdropPath: String? = null,
    @SerialName("vote_average") val voteAverage: Double? = null,
    @SerialName("first_air_date") val firstAirDate: String? = null,
    @SerialName("number_of_seasons") val numberOfSeasons: Int? = null,
    val genres: List<TmdbGenre> = emptyList(),
    val credits: TmdbCredits? = null,
    val videos: TmdbVideos? = null,
)

/** URL delle immagini TMDb; null senza path. */
object TmdbImages {
    private const val BASE = "https://image.tmdb.org/t/p/"
    // Example: path "/abc.jpg" with size "w500" gives BASE + "w500" + "/abc.jpg". A null or blank
    // path gives null, so callers can skip the image.
    fun poster(path: String?, size: String): String? = path?.takeIf { it.isNotBlank() }?.let { BASE + size + it }
    fun backdrop(path: String?, size: String): String? = path?.takeIf { it.isNotBlank() }?.let { BASE + size + it }
}
