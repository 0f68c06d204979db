package com.lanvora.app.data.api

import kotlinx.serialization.json.JsonElement
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

/**
 * Stalker Portal (MAG/Ministra) API.
 *
 * Autenticazione via header `Cookie:` (`mac=...`). Usiamo un'unica GET con URL
 * flessibile e restituiamo il JSON generico.
 */
interface StalkerApi {
    @GET
    suspend fun call(
        @Url url: String,
        @Header("Cookie") cookie: String,
        @Header("X-User-Agent") xUserAgent: String = "Model: MAG250; Link: WiFi",
        @Header("Authorization") authorization: String = "",
    ): kotlinx.serialization.json.JsonElement
}
