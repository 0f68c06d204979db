/*
 * Turns a free-text search into a YouTube video key, and a key into a playable stream URL, by
 * querying a fixed list of Piped API servers through the shared XtreamClient.httpClient. Both
 * suspend functions run their blocking OkHttp calls on Dispatchers.IO and walk the list from the
 * first server. A non-2xx reply, an empty body, a parse error or an empty result sends them on to
 * the next server. The private serializable classes declare only the JSON fields that are read,
 * and a failed lookup ends as null.
 */
package com.lanvora.app.data.youtube

import com.lanvora.app.data.api.XtreamClient
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import okhttp3.Request

/**
 * YouTube çözücü: arama (YouTube key'i bulur) + Piped instance'lı yedekli yayın URL'si
 * çıkarımı. Hepsi sırayla denenir; ilk başarılı döner.
 *
 * SAF Kotlin (Android bağımlılığı yok).
 */
object PipedResolver {

    // Sırayla denenen Piped instance'ları (birisi yoksa diğeri).
    private val INSTANCES = listOf(
        "https://pipedapi.kavin.rocks",
        "https://pipedapi.adminforge.de",
        "https://piped-api.privacy.com.de",
        "https://api-piped.mha.fi",
        "https://pipedapi.r4fo.com"
    )

    /**
     * ignoreUnknownKeys lets decoding accept full server replies even though the data classes
     * declare only a few fields; without it every decode would throw and every server would be
     * skipped.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Arama metninden YouTube video key'i bulur (örn "Haber Global" -> "abc123XYZ_k"). */
    suspend fun searchKey(query: String): String? = withContext(Dispatchers.IO) {
        for (base in INSTANCES) {
            try {
                // Form-style UTF-8 encoding turns spaces into '+', so "Haber Global" is sent as
                // "Haber+Global".
                val encoded = URLEncoder.encode(query, "UTF-8")
                val request = Request.Builder()
                    .url("$base/search?q=$encoded&filter=videos")
                    .header("User-Agent", "LanvoRa/4.54")
                    .build()
                // The use block closes the response; a null or blank key returned from it falls
                // through to the next server instead of ending the loop.
                XtreamClient.httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body?.string() ?: return@use null
                    val search = json.decodeFromString<PipedSearchResponse>(body)
                    val firstVideo = search.items
                        .firstOrNull { (it.type == null || it.type == "stream") && it.url?.contains("watch?v=") == true }
                    // The key is cut out of the watch URL, so "/watch?v=abc123XYZ_k&t=5" gives
                    // "abc123XYZ_k".
                    firstVideo?.url?.substringAfter("watch?v=")?.substringBefore('&')
                }?.takeIf { it.isNotBlank() }?.let { return@withContext it }
            } catch (_: Throwable) {
                // Bir sonraki instance'ı dene.
            }
        }
        // Reached only when every server failed or returned no usable video.
        null
    }

    /**
     * YouTube key'iyle doğrudan oynatılabilir bir URL üretir (Piped üzerinden).
     *  1) HLS manifesti varsa onu verir,
     *  2) yoksa DASH manifesti,
     *  3) yoksa sesi olan bir MP4 progressive akışı (önce 720, sonra 360, sonra ilki),
     *  4) yoksa ilk MP4 video akışı ya da ilk video akışı (videoOnly olsa bile).
     */
    suspend fun resolve(youtubeKey: String): String? = withContext(Dispatchers.IO) {
        for (base in INSTANCES) {
            try {
                val request = Request.Builder()
                    .url("$base/streams/$youtubeKey")
                    .header("User-Agent", "LanvoRa/4.56")
                    .build()
                XtreamClient.httpClient.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@use null
                    val body = response.body?.string() ?: return@use null
                    val data = json.decodeFromString<PipedResponse>(body)

                    if (!data.hls.isNullOrBlank()) return@use data.hls
                    if (!data.dash.isNullOrBlank()) return@use data.dash

                    // A stream with no videoOnly field decodes as false, so it is counted here as
                    // carrying audio.
                    val audioBearing = data.videoStreams.filter { !it.videoOnly }
                    val mp4 = audioBearing.filter { it.format?.contains("MPEG_4", true) == true || it.mimeType?.contains("mp4", true) == true }

                    // Quality is matched by prefix, so "720p60" counts as 720; with the list
                    // [1080p, 360p, 720p60], the 720p60 stream is chosen.
                    val best = mp4.firstOrNull { it.quality?.startsWith("720") == true }
                        ?: mp4.firstOrNull { it.quality?.startsWith("360") == true }
                        ?: mp4.firstOrNull()
                    if (best != null) return@use best.url

                    // This last fallback may return a stream without audio.
                    val anyVideo = data.videoStreams
                        .firstOrNull { it.mimeType?.contains("mp4", true) == true || it.format?.contains("MPEG_4", true) == true }
                        ?: data.videoStreams.firstOrNull()
                    // If videoStreams is empty, this is null and the loop moves on to the next
                    // server.
                    anyVideo?.url
                }?.let { return@withContext it }
            } catch (_: Throwable) {
                // Bir sonraki instance'ı dene.
            }
        }
        null
    }

    @Serializable
    private data class PipedSearchResponse(val items: List<PipedSearchItem> = emptyList())

    @Serializable
    private data class PipedSearchItem(val url: String? = null, val title: String? = null, val type: String? = null)

    @Serializable
    private data class PipedResponse(
        val title: String? = null,
        val hls: String? = null,
        val dash: String? = null,
        val videoStreams: List<PipedStream> = emptyList()
    )

    /**
     * url has no default, so a stream entry without one makes decoding throw, and that server's
     * whole reply is skipped.
     */
    @Serializable
    private data class PipedStream(
        val url: String,
        val format: String? = null,
        val quality: String? = null,
        val mimeType: String? = null,
        val videoOnly: Boolean = false
    )
}
