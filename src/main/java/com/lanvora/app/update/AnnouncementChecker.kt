package com.lanvora.app.update

import android.util.Log
import com.lanvora.app.data.api.XtreamClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * Avviso informativo scaricato dal server. Si provano gli URL in ordine e si
 * accetta solo un avviso con firma `.sig` valida; un avviso NON firmato o con
 * firma non valida è ignorato e si passa all'URL successivo.
 */
object AnnouncementChecker {

    private val MANIFEST_URLS = listOf(
        "https://announcements.example/stb/announcement.json",
        "http://203.0.113.10:8080/announcement.json",       // fallback (IP diretto, plain)
    )

    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    @Serializable
    data class Announcement(
        val id: String,
        val level: String = "info",
        val title: String = "",
        val body: String = "",
        val dismissible: Boolean = true,
        val until: Long = 0,                   // epoch secondi; 0 = senza scadenza
    )

    private fun fetchBytes(url: String): ByteArray? = runCatching {
        val req = Request.Builder().url(url).build()
        XtreamClient.httpClient.newCall(req).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    }.getOrNull()

    suspend fun fetch(): Announcement? = withContext(Dispatchers.IO) {
        for (url in MANIFEST_URLS) {
            // A failed request, a non-success status or a missing body gives null, and an empty
            // body is skipped as well; both move on to the next URL.
            val bytes = fetchBytes(url) ?: continue
            if (bytes.isEmpty()) continue
            // The signature is fetched from the same URL with ".sig" appended and read as Base64
            // text; if it is missing, verify returns false.
            val sig = fetchBytes("$url.sig")?.let { String(it, Charsets.UTF_8) }
            if (!ManifestSignature.verify(bytes, sig)) {
                Log.w("AnnouncementChecker", "firma assente o NON valida per $url → avviso ignorato")
                continue
            }
            // Once a signature checks out, this URL decides the outcome: a parse error, a blank id
            // or title, or an expired date returns null without trying later URLs.
            return@withContext runCatching {
                val ann = json.decodeFromString(Announcement.serializer(), String(bytes, Charsets.UTF_8))
                if (ann.id.isBlank() || ann.title.isBlank()) return@runCatching null
                // The comparison is in whole seconds. With until = 1000, the announcement still
                // shows at 1000999 ms and is dropped from 1001000 ms.
                if (ann.until > 0 && (System.currentTimeMillis() / 1000) > ann.until) return@runCatching null
                ann
            }.getOrNull()
        }
        null
    }
}
