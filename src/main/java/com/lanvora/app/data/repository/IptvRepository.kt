/*
 * Wraps one account's Xtream API calls in suspend functions that return Result, so any thrown
 * exception becomes a failure value and the caches stay unchanged. Each list or detail lookup
 * first asks isFresh for a timestamp key. It returns the cached value only if that timestamp is
 * recent and a value is actually stored; otherwise it fetches, stores and stamps. One shared
 * timestamp map serves every cache, each keyed by its own prefix. The URL builders and logoUrl do
 * no network work; they only format and check strings from the stored credentials.
 */
package com.lanvora.app.data.repository

import android.net.Uri
import android.util.Base64
import com.lanvora.app.data.api.XtreamApi
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.api.models.AuthResponse
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.data.api.models.SeriesInfo
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodInfo
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.prefs.Credentials
import java.util.concurrent.ConcurrentHashMap

/**
 * Repository over the Xtream Codes API for a single account.
 *
 * Caching strategy: the list endpoints (live streams, VOD, series, categories)
 * are cached in memory for [LIST_TTL_MS] so that browsing categories or
 * returning to a screen doesn't re-download the lists. Per-key short-EPG
 * results are cached for [EPG_TTL_MS], and per-movie / per-series details for
 * [LIST_TTL_MS].
 */
class IptvRepository(private val credentials: Credentials) {

    /**
     * Built once from the account's server URL; every request below also passes the username and
     * password explicitly.
     */
    private val api = XtreamClient.api(credentials.serverUrl)

    /**
     * A null value means not fetched yet, so the freshness check falls through to a fetch even if
     * a stamp exists.
     */
    private var cachedLiveCategories: List<LiveCategory>? = null
    /**
     * Keyed by category id, or "__all__" for the unfiltered list. Updates replace the whole map
     * with a new one instead of mutating it.
     */
    private var cachedLiveStreams: Map<String, List<LiveStream>> = emptyMap()

    /** key = "<streamId>_<limit>" → EPG rows. */
    private var cachedEpg: Map<String, List<EpgProgram>> = emptyMap()

    private var cachedVodCategories: List<VodCategory>? = null
    private var cachedVodStreams: Map<String, List<VodStream>> = emptyMap()

    private var cachedVodInfo: Map<Int, VodInfo> = emptyMap()

    private var cachedSeriesCategories: List<SeriesCategory>? = null
    private var cachedSeries: Map<String, List<Series>> = emptyMap()

    private var cachedSeriesInfo: Map<Int, SeriesInfo> = emptyMap()

    /**
     * Holds the fetch time for every cache entry of all kinds, with prefixes such as "live_",
     * "vod_", "vodinfo_" and "serinfo_". EPG keys are bare "<streamId>_<limit>".
     */
    private val listStamps = ConcurrentHashMap<String, Long>()

    /**
     * A key that was never stamped, or was dropped by the clear in stamp, counts as stale.
     * Example: stamped 14 minutes ago with a 15-minute TTL gives 840000 < 900000, so it is fresh.
     */
    private fun isFresh(key: String, ttlMs: Long): Boolean {
        val t = listStamps[key] ?: return false
        return System.currentTimeMillis() - t < ttlMs
    }

    /**
     * Clearing drops the timestamps of every cache at once. The cached data stays in memory but
     * reads as stale, so the next call of any kind refetches.
     */
    private fun stamp(key: String) {
        // Guard the map so long-lived sessions browsing many categories/streams
        // can't grow it without bound (values are small Longs). Cheap when small.
        if (listStamps.size > 1000) listStamps.clear()
        listStamps[key] = System.currentTimeMillis()
    }

    /**
     * Not cached; every call hits the server.
     */
    suspend fun authenticate(): Result<AuthResponse> = runCatching {
        api.authenticate(credentials.username, credentials.password)
    }

    // ---------------- Live TV ----------------

    suspend fun getLiveCategories(forceRefresh: Boolean = false): Result<List<LiveCategory>> = runCatching {
        // forceRefresh skips only the cache read. The result is still stored and stamped for later
        // calls.
        if (!forceRefresh && isFresh("live_cats", LIST_TTL_MS)) cachedLiveCategories?.let { return@runCatching it }
        val cats = api.getLiveCategories(credentials.username, credentials.password)
        cachedLiveCategories = cats; stamp("live_cats")
        cats
    }

    suspend fun getLiveStreams(categoryId: String? = null, forceRefresh: Boolean = false): Result<List<LiveStream>> = runCatching {
        // null becomes "__all__", so the full list and each category's list are cached and timed
        // separately.
        val key = categoryId ?: "__all__"
        if (!forceRefresh && isFresh("live_$key", LIST_TTL_MS)) cachedLiveStreams[key]?.let { return@runCatching it }
        val streams = api.getLiveStreams(credentials.username, credentials.password, categoryId)
        // Stored only after the API call returns. A thrown error leaves the previous entry and its
        // stamp as they were.
        cachedLiveStreams = cachedLiveStreams + (key to streams)
        stamp("live_$key")
        streams
    }

    suspend fun getShortEpg(streamId: Int, limit: Int = 6): Result<List<EpgProgram>> = runCatching {
        // The limit is part of the key, so asking for 6 and then 10 rows of one channel makes two
        // separate entries.
        val key = "${streamId}_${limit}"
        // There is no forceRefresh here; only the 5-minute TTL makes a new request.
        if (isFresh(key, EPG_TTL_MS)) cachedEpg[key]?.let { return@runCatching it }
        val resp = api.getShortEpg(credentials.username, credentials.password, streamId, limit)
        // Title and description arrive base64-encoded. Timestamps are strings; a missing or
        // non-numeric value becomes 0.
        val list = resp.listings.map { li ->
            EpgProgram(
                title = decodeB64(li.title),
                description = decodeB64(li.description),
                startTime = li.startTimestamp?.toLongOrNull() ?: 0L,
                endTime = li.stopTimestamp?.toLongOrNull() ?: 0L,
                streamId = streamId,
            )
        }
        // Bound the EPG cache (one entry per channel viewed) so it can't grow unbounded.
        if (cachedEpg.size > 400) cachedEpg = emptyMap()
        // The reset runs before the insert, so the map holds at most 401 entries. Adding a new key
        // at 401 empties it and leaves one entry.
        cachedEpg = cachedEpg + (key to list)
        stamp(key)
        list
    }

    /** Decodes base64 short-EPG text; falls back to the raw text if it isn't valid base64. */
    private fun decodeB64(s: String?): String {
        // null, empty or whitespace-only input gives "" without trying to decode.
        if (s.isNullOrBlank()) return ""
        // Base64.decode throws on malformed input; runCatching turns that into the raw string.
        return runCatching { String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8) }
            .getOrDefault(s)
    }

    // ---------------- VOD ----------------

    suspend fun getVodCategories(forceRefresh: Boolean = false): Result<List<VodCategory>> = runCatching {
        if (!forceRefresh && isFresh("vod_cats", LIST_TTL_MS)) cachedVodCategories?.let { return@runCatching it }
        val c = api.getVodCategories(credentials.username, credentials.password)
        cachedVodCategories = c; stamp("vod_cats"); c
    }

    suspend fun getVodStreams(categoryId: String? = null, forceRefresh: Boolean = false): Result<List<VodStream>> = runCatching {
        val key = categoryId ?: "__all__"
        if (!forceRefresh && isFresh("vod_$key", LIST_TTL_MS)) cachedVodStreams[key]?.let { return@runCatching it }
        val s = api.getVodStreams(credentials.username, credentials.password, categoryId)
        cachedVodStreams = cachedVodStreams + (key to s)
        stamp("vod_$key")
        s
    }

    suspend fun getVodInfo(vodId: Int, forceRefresh: Boolean = false): Result<VodInfo> = runCatching {
        // Cache per movie; the cache is reset once it holds more than 200 entries.
        if (!forceRefresh && isFresh("vodinfo_$vodId", LIST_TTL_MS)) cachedVodInfo[vodId]?.let { return@runCatching it }
        val info = api.getVodInfo(credentials.username, credentials.password, vodId)
        // Like the EPG cache, the check runs before inserting, so at most 201 movies are held.
        // Their stamps stay in listStamps until the stamp clear.
        if (cachedVodInfo.size > 200) cachedVodInfo = emptyMap()
        cachedVodInfo = cachedVodInfo + (vodId to info)
        stamp("vodinfo_$vodId")
        info
    }

    // ---------------- Series ----------------

    suspend fun getSeriesCategories(forceRefresh: Boolean = false): Result<List<SeriesCategory>> = runCatching {
        if (!forceRefresh && isFresh("series_cats", LIST_TTL_MS)) cachedSeriesCategories?.let { return@runCatching it }
        val c = api.getSeriesCategories(credentials.username, credentials.password)
        cachedSeriesCategories = c; stamp("series_cats"); c
    }

    suspend fun getSeries(categoryId: String? = null, forceRefresh: Boolean = false): Result<List<Series>> = runCatching {
        val key = categoryId ?: "__all__"
        if (!forceRefresh && isFresh("series_$key", LIST_TTL_MS)) cachedSeries[key]?.let { return@runCatching it }
        val s = api.getSeries(credentials.username, credentials.password, categoryId)
        cachedSeries = cachedSeries + (key to s)
        stamp("series_$key")
        s
    }

    /**
     * Same flow as getVodInfo, with "serinfo_" stamps and its own 201-entry cap.
     */
    suspend fun getSeriesInfo(seriesId: Int, forceRefresh: Boolean = false): Result<SeriesInfo> = runCatching {
        if (!forceRefresh && isFresh("serinfo_$seriesId", LIST_TTL_MS)) cachedSeriesInfo[seriesId]?.let { return@runCatching it }
        val info = api.getSeriesInfo(credentials.username, credentials.password, seriesId)
        if (cachedSeriesInfo.size > 200) cachedSeriesInfo = emptyMap()
        cachedSeriesInfo = cachedSeriesInfo + (seriesId to info)
        stamp("serinfo_$seriesId")
        info
    }

    // ---------------- Playback ----------------

    /** Percent-encodes a credential segment so a `/`, `?`, `#`, `%`, or space
     *  in the username/password can't alter the playback URL path. */
    private fun enc(s: String): String = Uri.encode(s)

    /**
     * Only the username and password are encoded; the server URL and extension are used as given.
     * The extension follows a dot after the stream id.
     */
    fun buildStreamUrl(streamId: Int, extension: String = ""): String {
        // Trailing slashes are trimmed so the path joins with exactly one "/". A base of
        // "<server>/" with id 12 and "m3u8" gives "<server>/live/<user>/<pass>/12.m3u8".
        val base = credentials.serverUrl.trimEnd('/')
        return "$base/live/${enc(credentials.username)}/${enc(credentials.password)}/$streamId.$extension"
    }

    fun buildTsStreamUrl(streamId: Int): String = buildStreamUrl(streamId, "ts")

    fun buildVodUrl(streamId: Int, extension: String = ""): String {
        val base = credentials.serverUrl.trimEnd('/')
        // Surrounding whitespace is trimmed here, unlike in buildStreamUrl, so " mp4 " yields
        // ".mp4".
        val ext = extension.trim().ifBlank { "" }
        return "$base/movie/${enc(credentials.username)}/${enc(credentials.password)}/$streamId.$ext"
    }

    fun buildSeriesEpisodeUrl(episodeId: String, extension: String = ""): String {
        val base = credentials.serverUrl.trimEnd('/')
        val ext = extension.trim().ifBlank { "" }
        // The episode id is a string and goes into the path without encoding.
        return "$base/series/${enc(credentials.username)}/${enc(credentials.password)}/$episodeId.$ext"
    }

    /** Returns the logo/poster URL only if it is an absolute http(s) URL, otherwise null. */
    fun logoUrl(streamIcon: String?): String? {
        if (streamIcon.isNullOrBlank()) return null
        if (streamIcon.startsWith("http://") || streamIcon.startsWith("https://")) return streamIcon
        return null
    }

    /**
     * 15 × 60 × 1000 = 900000 ms for lists and details; 5 × 60 × 1000 = 300000 ms for EPG.
     */
    private companion object {
        /** In-memory list/detail cache lifetime. */
        const val LIST_TTL_MS = 15 * 60 * 1000L
        /** Short-EPG cache lifetime (EPG "now" changes faster than list data). */
        const val EPG_TTL_MS = 5 * 60 * 1000L
    }
}
