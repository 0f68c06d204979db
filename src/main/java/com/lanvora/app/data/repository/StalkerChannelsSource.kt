/*
 * Loads live channels, film (VOD) and series catalogues, EPG data and play URLs from a Stalker/MAG
 * portal through StalkerClient, sending a MAC cookie and a bearer token with each request. Every
 * list method first runs ensureCacheLoaded once, then returns the in-memory copy unless
 * forceRefresh is set; otherwise it fetches through conRetrySuToken, which authenticates and
 * retries once after a new handshake if a pre-existing token returns an empty list. Paged
 * endpoints are read page by page until a page is empty, total_items is reached or a page cap is
 * hit. A fresh empty result never replaces non-empty cached data, and non-empty results are
 * written to DiskCache as JSON under a key built from the MAC and server. The token is shared
 * mutable state, and authHeader reads it again on every request.
 */
package com.lanvora.app.data.repository

import android.util.Log
import com.lanvora.app.data.api.StalkerApi
import com.lanvora.app.data.api.StalkerClient
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.Episode
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.data.api.models.SeriesInfo
import com.lanvora.app.data.api.models.SeriesInfoData
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.cache.DiskCache
import com.lanvora.app.data.prefs.Credentials
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Backend Stalker / MAG per la lista canali.
 *
 * La lista dei canali richiede l'autenticazione MAC-token: handshake → token,
 * profilo, poi `itv/get_genres` + `itv/get_ordered_list`. Le URL di play non
 * sono statiche: vanno risolte al volo con `create_link`.
 *
 *  - l'header di autenticazione è `Authorization: Bearer <token>`;
 *  - l'URL sorgente per create_link è `ffmpeg%20<URL>` (prefisso `ffmpeg `).
 *
 * EPG: `get_epg_info&ch_id=X&period=N`.
 */
class StalkerChannelsSource(private val creds: Credentials) : ChannelsSource {

    private val api = StalkerClient.api
    private val portalUrl = StalkerClient.portalPhpUrl(creds.serverUrl)
    private val mac = creds.username
    /**
     * The cookie is built once from the MAC and reused unchanged for every request, including the
     * handshake that has no token yet.
     */
    private val cookie = StalkerClient.buildCookie(mac)
    /**
     * Starts from the stored credentials; a blank value makes the next ensureAuthenticated perform
     * a handshake. It is volatile because conRetrySuToken may clear it while other coroutines read
     * it through authHeader.
     */
    @Volatile private var token: String = creds.token

    // === Cache su disco =========================================================
    // La chiave è MAC + server, così cambiare portale non mescola i dati in cache.
    private val cacheKey = "stalker_" + mac.replace(":", "") + "_" + creds.serverUrl.hashCode()
    /**
     * With ignoreUnknownKeys, cache files holding keys the models lack still decode,
     * coerceInputValues maps invalid or null values onto property defaults, and
     * encodeDefaults=false leaves default-valued properties out of the written JSON.
     */
    private val cacheJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = false }
    private val keyStrSer = String.serializer()
    private val liveCatsSer = ListSerializer(LiveCategory.serializer())
    /**
     * The map serializers match the per-category maps below, so a whole map can be written as one
     * snapshot and merged back in with putAll.
     */
    private val liveChsSer = MapSerializer(keyStrSer, ListSerializer(LiveStream.serializer()))
    private val vodCatsSer = ListSerializer(VodCategory.serializer())
    private val vodStrSer = MapSerializer(keyStrSer, ListSerializer(VodStream.serializer()))
    private val serCatsSer = ListSerializer(SeriesCategory.serializer())
    private val serListSer = MapSerializer(keyStrSer, ListSerializer(Series.serializer()))

    /**
     * Becomes true only after all six cache files have been tried. That lets ensureCacheLoaded
     * return without taking the mutex once loading is done.
     */
    @Volatile private var cacheCaricata = false

    /**
     * Blocking read that turns a missing file or any decode error into null, so a corrupt or
     * absent file leaves that field at its empty state instead of failing the caller.
     * ensureCacheLoaded calls it inside Dispatchers.IO.
     */
    private fun <T> diskLoad(suffix: String, ser: KSerializer<T>): T? =
        runCatching {
            DiskCache.readString(cacheKey + "_" + suffix)
                ?.let { cacheJson.decodeFromString(ser, it) }
        }.getOrNull()

    /**
     * Write errors are swallowed inside runCatching, so a failed save leaves the in-memory data as
     * the only copy and the calling fetch still succeeds.
     */
    private suspend fun <T> diskSave(suffix: String, value: T, ser: KSerializer<T>) {
        withContext(Dispatchers.IO) {
            runCatching {
                DiskCache.writeString(cacheKey + "_" + suffix, cacheJson.encodeToString(ser, value))
            }
        }
    }

    private val cacheMutex = Mutex()
    /**
     * Double-checked: the first test skips the mutex on every call after loading, and the second
     * test, inside the lock, stops a coroutine that waited on the mutex from reading the files
     * again after another one finished.
     */
    private suspend fun ensureCacheLoaded() {
        if (cacheCaricata) return
        cacheMutex.withLock {
            if (cacheCaricata) return
            // Legge i file cache su Dispatchers.IO: il chiamante può essere sul
            // Main thread e la lettura da disco bloccherebbe la UI.
            withContext(Dispatchers.IO) {
                // Each file is decoded on its own, so one bad file does not block the others. The
                // maps are merged with putAll, while the category lists are assigned directly.
                diskLoad("live_cats", liveCatsSer)?.let { liveCategories = it }
                diskLoad("live_chs", liveChsSer)?.let { liveChannels.putAll(it) }
                diskLoad("vod_cats", vodCatsSer)?.let { vodCategories = it }
                diskLoad("vod_streams", vodStrSer)?.let { vodStreams.putAll(it) }
                diskLoad("series_cats", serCatsSer)?.let { seriesCategories = it }
                diskLoad("series_list", serListSer)?.let { seriesList.putAll(it) }
            }
            // Set only after the IO block completes, so a concurrent caller never sees the flag
            // before the fields are filled.
            cacheCaricata = true
        }
    }

    /**
     * A null categoryId maps to the key "*", and that same string is sent to the portal as the
     * genre or category filter.
     */
    private val liveChannels = ConcurrentHashMap<String, List<LiveStream>>()  // key = categoryId or "*"
    @Volatile private var liveCategories: List<LiveCategory>? = null
    private val vodStreams = ConcurrentHashMap<String, List<VodStream>>()     // key = categoryId or "*"
    @Volatile private var vodCategories: List<VodCategory>? = null
    private val seriesList = ConcurrentHashMap<String, List<Series>>()        // key = categoryId or "*"
    @Volatile private var seriesCategories: List<SeriesCategory>? = null
    /**
     * Kept in memory only and never written to DiskCache, so series details are fetched again
     * after the process restarts.
     */
    private val seriesInfoCache = ConcurrentHashMap<Int, SeriesInfo>()

    /**
     * Evaluated on each access rather than stored, so a request built after conRetrySuToken
     * replaces the token automatically carries the new one; an empty token yields an empty header
     * value.
     */
    private val authHeader: String get() = if (token.isBlank()) "" else "Bearer $token"

    /**
     * Handshake + profilo (`handshake` poi `get_profile`). Se il token c'è già
     * rifà solo il profilo.
     */
    suspend fun ensureAuthenticated(): Result<String> = runCatching {
        // The handshake runs only when no token is held. Otherwise only get_profile is called with
        // the existing token.
        if (token.isBlank()) {
            // Step 1: handshake → token.
            val urlHs = portalUrl + "?type=stb&action=handshake&token=&JsHttpRequest=1-xml"
            val handshakeParsed = api.call(urlHs, cookie)
            val nuovoToken = handshakeParsed.jsonObject["js"]?.jsonObject?.get("token")
                ?.jsonPrimitive?.content ?: ""
            // A missing or blank js.token means the portal did not accept this MAC; the exception
            // becomes a failed Result through runCatching.
            if (nuovoToken.isBlank()) {
                throw IllegalStateException(
                    "Handshake fallito: MAC '$mac' non autorizzato sul pannello. " +
                        "Registra il MAC sul pannello Passion Code come utente MAG/Stalker."
                )
            }
            token = nuovoToken
        }
        // Step 2: get_profile; la risposta non viene usata.
        val urlProf = portalUrl + "?type=stb&action=get_profile&hd=1&num_banks=2" +
            "&ver=ImageDescription:%200.2.18-r14-pub-250;API%20Version:%20JS%20API%20version:%20343;"
        // The call must not throw, because any exception fails the whole Result, but its body is
        // not read. The current token is then returned as the success value.
        api.call(urlProf, cookie, authorization = authHeader)
        token
    }

    /** Esegue una query e, se rende 0 elementi col token vecchio, riprova UNA volta
     *  con token rinfrescato. */
    private suspend fun <T> conRetrySuToken(fetch: suspend () -> List<T>): List<T> {
        // Captured before authenticating. If it was blank, the handshake just produced a fresh
        // token, so an empty list is taken as genuinely empty and returned without a retry.
        val tokenIniziale = token
        ensureAuthenticated().getOrThrow()
        // Exceptions from fetch are not retried here; they propagate to the caller's runCatching.
        // Only an empty list triggers the second attempt.
        val primo = fetch()
        if (primo.isNotEmpty()) return primo
        // For example, with a stored token "abc" the first fetch returns an empty list, the token
        // is cleared, the handshake yields a new one and fetch runs once more; that second result
        // is returned even if it is also empty.
        if (tokenIniziale.isNotBlank()) {
            // Solo se partivamo con un token già esistente, che potrebbe essere
            // scaduto: lo azzeriamo, rifacciamo l'handshake e riproviamo.
            token = ""
            ensureAuthenticated().getOrThrow()
            return fetch()
        }
        return primo
    }

    override suspend fun getCategories(forceRefresh: Boolean): Result<List<LiveCategory>> = runCatching {
        ensureCacheLoaded()
        // Any non-null in-memory list, even an empty one, is returned without a network call
        // unless forceRefresh is set.
        if (!forceRefresh) liveCategories?.let { return@runCatching it }
        // Se la chiamata fresca ritorna vuota e abbiamo una cache non vuota,
        // conserviamo la cache.
        val result = conRetrySuToken {
            val parsed = api.call(
                portalUrl + "?type=itv&action=get_genres&JsHttpRequest=1-xml",
                cookie, authorization = authHeader,
            )
            // A missing js field gives an empty list. A js value that is not an array makes
            // jsonArray throw, which fails the Result.
            val arr = parsed.jsonObject["js"]?.jsonArray ?: JsonArray(emptyList())
            arr.mapNotNull { e ->
                val o = e.jsonObject
                // Entries that lack an id or a title are dropped. Every category gets parentId 0,
                // so the list is flat.
                val id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val title = o["title"]?.jsonPrimitive?.content ?: return@mapNotNull null
                LiveCategory(categoryId = id, categoryName = title, parentId = 0)
            }
        }
        // For example, a cache holding 12 categories and a refresh that returns 0 keeps the 12 and
        // leaves both memory and disk unchanged.
        if (result.isEmpty() && !liveCategories.isNullOrEmpty()) {
            // Fetch fallito: serve cache invece di svuotare la UI.
            liveCategories!!
        } else {
            liveCategories = result
            // Persiste solo liste non vuote.
            if (result.isNotEmpty()) diskSave("live_cats", result, liveCatsSer)
            result
        }
    }

    override suspend fun getChannels(categoryId: String?, forceRefresh: Boolean): Result<List<LiveStream>> = runCatching {
        ensureCacheLoaded()
        // The same key is used both for the map lookup and, URL-encoded, as the genre parameter,
        // so "*" asks the portal for all genres.
        val key = categoryId ?: "*"
        if (!forceRefresh) liveChannels[key]?.let { return@runCatching it }
        fun pageUrl(p: Int): String {
            val cat = URLEncoder.encode(key, "UTF-8")
            return portalUrl +
                "?type=itv&action=get_ordered_list&genre=$cat" +
                "&force_ch_link_check=&fav=0&sortby=number&hd=0&p=$p" +
                "&JsHttpRequest=1-xml"
        }
        // Se la fetch ritorna vuota e abbiamo una cache non vuota, la conserviamo.
        val result = conRetrySuToken {
            val out = mutableListOf<LiveStream>()
            var p = 1
            // The first page is fetched before the loop, so each pass parses the current page and
            // fetches the next one at its end.
            var parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
            while (true) {
                // The loop stops on a missing js object, a missing data array or an empty page. An
                // empty first page therefore gives an empty list, which is what makes
                // conRetrySuToken retry.
                val js = parsed.jsonObject["js"] as? JsonObject ?: break
                val data = js["data"] as? JsonArray ?: break
                if (data.isEmpty()) break
                data.forEach { item ->
                    val o = item.jsonObject
                    // Items whose id is missing or not numeric are skipped. They still count
                    // toward total_items on the server side, so out may stay below total and
                    // paging then ends on an empty page or at the cap.
                    val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@forEach
                    out += LiveStream(
                        num = o["number"]?.jsonPrimitive?.content?.toIntOrNull(),
                        name = o["name"]?.jsonPrimitive?.content ?: "—",
                        streamType = "stalker",
                        streamId = id,
                        streamIcon = o["logo"]?.jsonPrimitive?.content
                            ?.takeIf { it.isNotBlank() && it.startsWith("http") },
                        categoryId = o["tv_genre_id"]?.jsonPrimitive?.content,
                    )
                }
                // For example, with total_items 45 and 14 items per page, the counts after each
                // page are 14, 28, 42 and 45, and the loop stops after page 4 without requesting
                // page 5.
                val total = js["total_items"]?.jsonPrimitive?.content?.toIntOrNull()
                if (total != null && out.size >= total) break
                p++
                if (p > 2000) {
                    Log.w("Stalker", "getChannels($key): raggiunto il limite di 2000 pagine, lista troncata")
                    break
                }
                parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
            }
            out
        }
        // The cache entry is read after the fetch, so the comparison uses whatever is stored for
        // this key at that moment.
        val cached = liveChannels[key]
        if (result.isEmpty() && !cached.isNullOrEmpty()) cached else {
            liveChannels[key] = result
            // Salva uno snapshot della mappa.
            if (result.isNotEmpty()) diskSave("live_chs", liveChannels.toMap(), liveChsSer)
            result
        }
    }

    override suspend fun getShortEpg(streamId: Int, limit: Int): Result<List<EpgProgram>> = runCatching {
        // An authentication failure fails the whole call. Failures of the individual period
        // requests below are skipped instead.
        ensureAuthenticated().getOrThrow()
        val nowSec = System.currentTimeMillis() / 1000
        val out = mutableListOf<EpgProgram>()
        // Due chiamate: period=0 e period=1.
        for (period in 0..1) {
            val urlEpg = portalUrl + "?type=itv&action=get_epg_info&ch_id=$streamId" +
                "&period=$period&JsHttpRequest=1-xml"
            // A failing request for one period is ignored and the loop moves to the next, so one
            // working period still yields programmes.
            val parsed = runCatching { api.call(urlEpg, cookie, authorization = authHeader) }.getOrNull() ?: continue
            val js = parsed.jsonObject["js"] as? JsonObject ?: continue
            // Takes data if present, otherwise the first array-valued field of js. A response with
            // no array contributes nothing.
            val arr = js["data"] as? JsonArray
                ?: js.values.firstOrNull { it is JsonArray } as? JsonArray
                ?: continue
            arr.forEach { item ->
                val o = item.jsonObject
                // Entries are accepted under either field naming (name/title, descr/description,
                // start_timestamp/time, stop_timestamp/time_to); one with no title is skipped.
                val title = o["name"]?.jsonPrimitive?.content
                    ?: o["title"]?.jsonPrimitive?.content ?: return@forEach
                val descr = o["descr"]?.jsonPrimitive?.content
                    ?: o["description"]?.jsonPrimitive?.content ?: ""
                val startStr = o["start_timestamp"]?.jsonPrimitive?.content
                    ?: o["time"]?.jsonPrimitive?.content
                val stopStr = o["stop_timestamp"]?.jsonPrimitive?.content
                    ?: o["time_to"]?.jsonPrimitive?.content
                // Accetta sia timestamp Unix sia data "yyyy-MM-dd HH:mm:ss".
                val start = startStr?.toLongOrNull() ?: parseDateTime(startStr) ?: return@forEach
                val stop = stopStr?.toLongOrNull() ?: parseDateTime(stopStr) ?: return@forEach
                // Only programmes that have already ended are removed. One that started earlier
                // but is still running is kept.
                if (stop < nowSec) return@forEach
                out += EpgProgram(title = title, description = descr, startTime = start, endTime = stop, streamId = streamId)
            }
        }
        // Programmes from both periods are merged, sorted by start time and then cut to limit, so
        // limit counts the combined list.
        out.sortedBy { it.startTime }.take(limit)
    }

    private fun parseDateTime(s: String?): Long? {
        if (s.isNullOrBlank()) return null
        return try {
            // A new formatter is created on each call because SimpleDateFormat instances are not
            // safe to share between threads.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // Milliseconds are converted to seconds to match the numeric timestamps. For example,
            // "1970-01-01 00:01:40" read as UTC gives 100. Any parse error yields null.
            fmt.parse(s)?.time?.let { it / 1000 }
        } catch (e: Throwable) { null }
    }

    override suspend fun resolveLiveUrl(streamId: Int): Result<Pair<String, String?>> = runCatching {
        ensureAuthenticated().getOrThrow()
        // Il secondo elemento della coppia è sempre null.
        val cmd = "ffmpeg%20http://localhost/ch/${streamId}_"
        val url = portalUrl + "?type=itv&action=create_link" +
            "&cmd=$cmd&series=&forced_storage=0&disable_adaptive=0&download=0" +
            "&JsHttpRequest=1-xml"
        // The portal's answer, not the localhost placeholder, is the playable URL; extractCmdUrl
        // strips the ffmpeg prefix.
        extractCmdUrl(url) to null
    }

    // === Film (VOD) =============================================================
    // Catalogo `vod`, con cache separate da Live e Serie.

    override suspend fun getVodCategories(forceRefresh: Boolean): Result<List<VodCategory>> = runCatching {
        ensureCacheLoaded()
        // Same rules as getCategories: a non-null cached list wins unless forceRefresh is set.
        if (!forceRefresh) vodCategories?.let { return@runCatching it }
        val result = conRetrySuToken {
            val parsed = api.call(
                portalUrl + "?type=vod&action=get_categories&JsHttpRequest=1-xml",
                cookie, authorization = authHeader,
            )
            // The js array is parsed exactly as for live genres; entries without id or title are
            // dropped.
            val arr = parsed.jsonObject["js"]?.jsonArray ?: JsonArray(emptyList())
            arr.mapNotNull { e ->
                val o = e.jsonObject
                val id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val title = o["title"]?.jsonPrimitive?.content ?: return@mapNotNull null
                VodCategory(categoryId = id, categoryName = title, parentId = 0)
            }
        }
        // Stessa regola del Live: fresh vuota + cache esistente → cache.
        if (result.isEmpty() && !vodCategories.isNullOrEmpty()) vodCategories!!
        else { vodCategories = result; if (result.isNotEmpty()) diskSave("vod_cats", result, vodCatsSer); result }
    }

    override suspend fun getVodStreams(categoryId: String?, forceRefresh: Boolean): Result<List<VodStream>> = runCatching {
        ensureCacheLoaded()
        val key = categoryId ?: "*"
        if (!forceRefresh) vodStreams[key]?.let { return@runCatching it }
        fun pageUrl(p: Int): String {
            val cat = URLEncoder.encode(key, "UTF-8")
            return portalUrl +
                "?type=vod&action=get_ordered_list&category=$cat" +
                "&sortby=added&p=$p&JsHttpRequest=1-xml"
        }
        val result = conRetrySuToken {
            val out = mutableListOf<VodStream>()
            var p = 1
            var parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
            while (true) {
                val js = parsed.jsonObject["js"] as? JsonObject ?: break
                val data = js["data"] as? JsonArray ?: break
                if (data.isEmpty()) break
                data.forEach { item ->
                    val o = item.jsonObject
                    val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@forEach
                    out += VodStream(
                        num = id,
                        name = o["name"]?.jsonPrimitive?.content ?: "—",
                        streamType = "stalker",
                        streamId = id,
                        streamIcon = (o["screenshot_uri"]?.jsonPrimitive?.content
                            ?: o["cover"]?.jsonPrimitive?.content)
                            ?.takeIf { it.isNotBlank() && it.startsWith("http") },
                        categoryId = o["category_id"]?.jsonPrimitive?.content,
                        containerExtension = "mp4",
                        cmd = o["cmd"]?.jsonPrimitive?.content,
                    )
                }
                val total = js["total_items"]?.jsonPrimitive?.content?.toIntOrNull()
                // Paging stops on total_items, an empty page or the 2000-page cap, exactly as in
                // getChannels.
                if (total != null && out.size >= total) break
                p++
                if (p > 2000) {
                    Log.w("Stalker", "getVodStreams($key): raggiunto il limite di 2000 pagine, lista troncata")
                    break
                }
                parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
            }
            out
        }
        val cached = vodStreams[key]
        if (result.isEmpty() && !cached.isNullOrEmpty()) cached
        else { vodStreams[key] = result; if (result.isNotEmpty()) diskSave("vod_streams", vodStreams.toMap(), vodStrSer); result }
    }

    override suspend fun resolveVodUrl(streamId: Int, extension: String): Result<String> = runCatching {
        ensureAuthenticated().getOrThrow()
        // Loading the disk cache here lets a cmd saved in an earlier session be found even if no
        // film list was fetched in this one.
        ensureCacheLoaded()
        // Cerca il `cmd` originale in cache. Se non c'è, fallback al segnaposto
        // `ffmpeg http://localhost/media/ID.mpg`.
        val cmdRaw = vodStreams.values.flatten().firstOrNull { it.streamId == streamId }?.cmd
        // URLEncoder turns a space in the stored cmd into "+", while the fallback is written
        // already encoded with %20.
        val cmdEncoded = if (!cmdRaw.isNullOrBlank()) URLEncoder.encode(cmdRaw, "UTF-8")
                         else "ffmpeg%20http://localhost/media/${streamId}.mpg"
        val url = portalUrl + "?type=vod&action=create_link" +
            "&cmd=$cmdEncoded&series=&forced_storage=0&disable_adaptive=0&download=0" +
            "&JsHttpRequest=1-xml"
        extractCmdUrl(url)
    }

    // === Serie TV =============================================================
    // La lista usa `get_ordered_list&movie_id=0&season_id=0&episode_id=0`.
    // getSeriesInfo pagina gli episodi della serie e li raggruppa per stagione.

    override suspend fun getSeriesCategories(forceRefresh: Boolean): Result<List<SeriesCategory>> = runCatching {
        ensureCacheLoaded()
        // Series categories follow the same cache-first, keep-cache-on-empty rule as live and VOD
        // categories.
        if (!forceRefresh) seriesCategories?.let { return@runCatching it }
        val result = conRetrySuToken {
            val parsed = api.call(
                portalUrl + "?type=series&action=get_categories&JsHttpRequest=1-xml",
                cookie, authorization = authHeader,
            )
            // Parsed exactly like the other category endpoints; a js value that is not an array
            // fails the Result.
            val arr = parsed.jsonObject["js"]?.jsonArray ?: JsonArray(emptyList())
            arr.mapNotNull { e ->
                val o = e.jsonObject
                val id = o["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                val title = o["title"]?.jsonPrimitive?.content ?: return@mapNotNull null
                SeriesCategory(categoryId = id, categoryName = title, parentId = 0)
            }
        }
        if (result.isEmpty() && !seriesCategories.isNullOrEmpty()) seriesCategories!!
        else { seriesCategories = result; if (result.isNotEmpty()) diskSave("series_cats", result, serCatsSer); result }
    }

    override suspend fun getSeries(categoryId: String?, forceRefresh: Boolean): Result<List<Series>> = runCatching {
        ensureCacheLoaded()
        val key = categoryId ?: "*"
        if (!forceRefresh) seriesList[key]?.let { return@runCatching it }
        fun pageUrl(p: Int): String {
            val cat = URLEncoder.encode(key, "UTF-8")
            // The zero movie, season and episode ids ask for the list of series, while
            // getSeriesInfo sends a real movie_id to get episodes.
            return portalUrl +
                "?type=series&action=get_ordered_list&category=$cat" +
                "&movie_id=0&season_id=0&episode_id=0&sortby=added&p=$p" +
                "&JsHttpRequest=1-xml"
        }
        val result = conRetrySuToken {
            val out = mutableListOf<Series>()
            var p = 1
            var parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
            while (true) {
                val js = parsed.jsonObject["js"] as? JsonObject ?: break
                val data = js["data"] as? JsonArray ?: break
                if (data.isEmpty()) break
                data.forEach { item ->
                    val o = item.jsonObject
                    // Each series id fills both num and seriesId, and items without a numeric id
                    // are skipped.
                    val id = o["id"]?.jsonPrimitive?.content?.toIntOrNull() ?: return@forEach
                    out += Series(
                        num = id,
                        name = o["name"]?.jsonPrimitive?.content ?: "—",
                        seriesId = id,
                        cover = (o["screenshot_uri"]?.jsonPrimitive?.content
                            ?: o["cover"]?.jsonPrimitive?.content)
                            ?.takeIf { it.isNotBlank() && it.startsWith("http") },
                        plot = o["description"]?.jsonPrimitive?.content,
                        genre = o["genres_str"]?.jsonPrimitive?.content,
                        categoryId = o["category_id"]?.jsonPrimitive?.content,
                    )
                }
                val total = js["total_items"]?.jsonPrimitive?.content?.toIntOrNull()
                // Paging ends on total_items, an empty page or after the 2000-page cap with a
                // warning, as in the other lists.
                if (total != null && out.size >= total) break
                p++
                if (p > 2000) {
                    Log.w("Stalker", "getSeries($key): raggiunto il limite di 2000 pagine, lista troncata")
                    break
                }
                parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
            }
            out
        }
        val cached = seriesList[key]
        if (result.isEmpty() && !cached.isNullOrEmpty()) cached
        else { seriesList[key] = result; if (result.isNotEmpty()) diskSave("series_list", seriesList.toMap(), serListSer); result }
    }

    override suspend fun getSeriesInfo(seriesId: Int, forceRefresh: Boolean): Result<SeriesInfo> = runCatching {
        // The memory cache is checked before authenticating, so a cached series costs no network
        // call.
        if (!forceRefresh) seriesInfoCache[seriesId]?.let { return@runCatching it }
        ensureAuthenticated().getOrThrow()
        // Il portale restituisce gli episodi di tutte le stagioni in una lista
        // paginata: li raggruppiamo per numero di stagione.
        val bucket = mutableMapOf<String, MutableList<Episode>>()
        var seriesName: String? = null
        var seriesCover: String? = null
        fun pageUrl(p: Int) = portalUrl +
            "?type=series&action=get_ordered_list&movie_id=$seriesId&category=*" +
            "&season_id=0&episode_id=0&sortby=added&p=$p" +
            "&JsHttpRequest=1-xml"
        var p = 1
        var parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
        while (true) {
            val js = parsed.jsonObject["js"] as? JsonObject ?: break
            val data = js["data"] as? JsonArray ?: break
            if (data.isEmpty()) break
            data.forEach { item ->
                val o = item.jsonObject
                val epId = o["id"]?.jsonPrimitive?.content ?: return@forEach
                // For example, season_number "2" files the episode under "2" with seasonNumber 2.
                // With neither field present, it goes under "1". A non-numeric season keeps its
                // string key but gets a null seasonNumber.
                val seasonNum = o["season_number"]?.jsonPrimitive?.content
                    ?: o["season"]?.jsonPrimitive?.content ?: "1"
                @Suppress("UNUSED_VARIABLE")
                val episodeNumStr = o["episode_num"]?.jsonPrimitive?.content
                    ?: o["series_number"]?.jsonPrimitive?.content
                val seasonEpisodes = bucket.getOrPut(seasonNum) { mutableListOf() }
                seasonEpisodes += Episode(
                    id = epId,
                    episodeNum = o["episode_num"] ?: o["series_number"],
                    title = o["name"]?.jsonPrimitive?.content,
                    containerExtension = "mp4",
                    seasonNumber = seasonNum.toIntOrNull(),
                )
                // The first item with a usable http cover sets the series cover. Items before it
                // whose cover is blank or not http leave it null, so a later item can still fill
                // it.
                if (seriesCover == null) {
                    seriesCover = (o["screenshot_uri"]?.jsonPrimitive?.content
                        ?: o["cover"]?.jsonPrimitive?.content)
                        ?.takeIf { it.isNotBlank() && it.startsWith("http") }
                }
                // The first item that carries a name supplies the series name.
                seriesName = seriesName ?: o["name"]?.jsonPrimitive?.content
            }
            val total = js["total_items"]?.jsonPrimitive?.content?.toIntOrNull()
            // Compares total_items with the count of episodes across all seasons. Items skipped
            // for lacking an id are not counted.
            if (total != null && bucket.values.sumOf { it.size } >= total) break
            p++
            if (p > 500) break
            parsed = api.call(pageUrl(p), cookie, authorization = authHeader)
        }
        val info = SeriesInfo(
            info = SeriesInfoData(
                name = seriesName, cover = seriesCover,
            ),
            episodes = bucket.mapValues { (_, eps) -> eps.toList() },
        )
        // Stored even when no episodes were found, so an empty result is served from memory until
        // forceRefresh.
        seriesInfoCache[seriesId] = info
        info
    }

    override suspend fun resolveEpisodeUrl(episodeId: String, extension: String): Result<String> = runCatching {
        ensureAuthenticated().getOrThrow()
        val cmd = "ffmpeg%20http://localhost/media/${episodeId}.mpg"
        val url = portalUrl + "?type=vod&action=create_link" +
            "&cmd=$cmd&series=1&forced_storage=0&disable_adaptive=0&download=0" +
            "&JsHttpRequest=1-xml"
        extractCmdUrl(url)
    }

    /** Chiama create_link e ritorna l'URL dal campo `cmd`, togliendo il prefisso `ffmpeg ` se presente. */
    private suspend fun extractCmdUrl(createLinkUrl: String): String {
        // Not wrapped in runCatching, so network errors and the error() failures below reach the
        // caller's runCatching as a failed Result.
        val parsed = api.call(createLinkUrl, cookie, authorization = authHeader)
        val js = parsed.jsonObject["js"] as? JsonObject
            ?: error("create_link: risposta malformata")
        val cmd = js["cmd"]?.jsonPrimitive?.content
            ?: error("create_link: manca 'cmd'")
        return when {
            cmd.startsWith("http://") || cmd.startsWith("https://") -> cmd.trim()
            cmd.contains(' ') -> cmd.substringAfter(' ').trim()
            else -> cmd.trim()
        }
    }
}
