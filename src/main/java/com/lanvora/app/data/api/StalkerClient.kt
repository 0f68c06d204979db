package com.lanvora.app.data.api

import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object StalkerClient {
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
    }

    val api: StalkerApi by lazy {
        Retrofit.Builder()
            .baseUrl("http://unused/")
            .client(XtreamClient.httpClient)
            .addConverterFactory(
                json.asConverterFactory("application/json".toMediaType()),
            )
            .build()
            .create(StalkerApi::class.java)
    }

    /** Costruisce l'URL `portal.php` del portale Stalker da un URL tipo `portal.example` o `http://host/c/`. */
    fun portalPhpUrl(portalUrlInput: String): String {
        // accetta host nudo, http://host o http://host/c/
        val cleaned = portalUrlInput.trim().trimEnd('/')
        val withScheme = when {
            cleaned.startsWith("http://") || cleaned.startsWith("https://") -> cleaned
            else -> "http://$cleaned"
        }
        // se termina già con portal.php lasciamo, altrimenti lo aggiungiamo
        return if (withScheme.endsWith("/portal.php")) withScheme
        else if (withScheme.endsWith("/c")) "$withScheme/portal.php"
        else "$withScheme/portal.php"
    }

    /**
     * For example, buildCookie("AA:BB:CC:DD:EE:FF") gives "mac=AA:BB:CC:DD:EE:FF; stb_lang=en;
     * timezone=Europe/Rome".
     */
    fun buildCookie(mac: String, timezone: String = "Europe/Rome"): String =
        "mac=$mac; stb_lang=en; timezone=$timezone"
}
