package com.lanvora.app.data.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Retrofit/API client per TMDb. Riusa l'httpClient condiviso di XtreamClient. */
object TmdbClient {
    /**
     * The trailing slash makes relative endpoint paths resolve under /3/ instead of replacing it.
     */
    private const val BASE_URL = "https://api.themoviedb.org/3/"

    /**
     * Unknown TMDb fields are ignored, and a null for a non-nullable field with a default takes
     * that default.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    val api: TmdbApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(XtreamClient.httpClient)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(TmdbApi::class.java)
    }

    /** True se una chiave API è configurata (altrimenti disabilitiamo TMDb). */
    val enabled: Boolean get() = "YOUR_TMDB_API_KEY".isNotBlank()

    val apiKey: String get() = "YOUR_TMDB_API_KEY"
}
