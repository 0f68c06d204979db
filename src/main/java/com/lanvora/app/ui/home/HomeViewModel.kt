/*
 * Builds the home screen state. On creation it migrates legacy resume data, assigns watch records
 * that have no account to the current one, reloads account info on each account change, and maps
 * the continue-watching database flow. Account info comes from a Stalker portal request or from
 * the Xtream authenticate call, and each result is merged into one HomeUiState that is exposed
 * read-only as state. Featured lists, the VOD catalog map and the last resume rows live in
 * volatile fields, so rebuildFeatured and refreshContinueWatchingPosters can recompute the screen
 * from them without new network or database reads.
 */
package com.lanvora.app.ui.home

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.db.ResumeEntity
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

class HomeViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPrefs.get(application)
    /**
     * Only this class and its package write here. The UI observes the read-only state below.
     */
    internal val _state = MutableStateFlow(HomeUiState())
    private val resumeRepo = ResumeRepository.get(application)
    /**
     * Holds the running prefetch so that the next prefetchLists call can cancel it before starting
     * another.
     */
    internal var prefetchJob: Job? = null
    val state = _state.asStateFlow()

    /** VOD del catalogo per stream_id — usati da "Continua a guardare" per titolo, locandina ed estensione. */
    @Volatile
    internal var vodById: Map<Int, VodStream> = emptyMap()

    // Declared before init: the collectors started there can run at once and use them.
    /** Ultime righe lette dal DB — per refresh locale senza nuova query. */
    @Volatile
    internal var lastResumeEntities: List<ResumeEntity> = emptyList()

    @Volatile
    internal var featuredMoviesRaw: List<FeaturedFilm> = emptyList()

    @Volatile
    internal var featuredSeriesRaw: List<FeaturedFilm> = emptyList()

    init {
        // Migrazione una tantum dei dati legacy.
        viewModelScope.launch {
            runCatching { resumeRepo.migrateLegacyOnce() }
        }
        // Assegna all'account corrente le visioni salvate senza account.
        viewModelScope.launch {
            runCatching { resumeRepo.adottaVisioniSenzaAccount() }
        }
        // Ad ogni cambio di account (server, utente o tipo) ricarica info e liste.
        // Ogni cambio di account riparte con la lista vuota, cosi' dati e immagini
        // non restano mai mischiati tra due profili diversi.
        viewModelScope.launch {
            // Only server, username and isStalker are compared, so a change of password or token
            // alone does not trigger a reload. Two null credentials count as equal. collectLatest
            // cancels an unfinished onCredentialsReady when a different account arrives.
            prefs.credentialsFlow
                .distinctUntilChanged { old, new ->
                    old?.serverUrl == new?.serverUrl && old?.username == new?.username && old?.isStalker == new?.isStalker
                }
                .collectLatest { creds -> onCredentialsReady(creds) }
        }

        viewModelScope.launch {
            // Up to 100 rows are read here, but mapContinue keeps at most 10 items after
            // filtering.
            resumeRepo.continueWatchingFlow(limit = 100).collect(HomeViewModelResumeCollector(this@HomeViewModel))
        }
    }

    internal fun rebuildFeatured() {
        val movies = featuredMoviesRaw
        val series = featuredSeriesRaw
        // Alternates movies and series by index. For example, movies [A,B,C] and series [X] give
        // A,X,B,C. The result is capped at 24, and featured becomes null when both lists are
        // empty.
        val hero = buildList {
            val n = maxOf(movies.size, series.size)
            for (i in 0 until n) {
                movies.getOrNull(i)?.let { add(it) }
                series.getOrNull(i)?.let { add(it) }
            }
        }.take(24)

        _state.update {
            it.copy(
                featured = hero.firstOrNull(),
                featuredList = hero,
                featuredMovies = movies.take(20),
                featuredSeries = series.take(20)
            )
        }
    }

    /**
     * Keeps only unfinished VOD rows with a positive position and drops rows whose streamId is not
     * numeric. Because take(10) runs after filtering, up to 10 valid items appear. Progress is
     * clamped: 30 of 120 minutes gives 0.25, 119.9 of 120 gives 0.99, and an unknown duration
     * shows 0.05.
     */
    internal fun mapContinue(entities: List<ResumeEntity>): List<ContinueWatchItem> =
        entities
            .filter { it.mediaType == "vod" && !it.finished && it.positionMs > 0L }
            .mapNotNull { e ->
                val id = e.streamId.toIntOrNull() ?: return@mapNotNull null
                val vod = vodById[id]
                val progress = if (e.durationMs > 0) {
                    (e.positionMs.toFloat() / e.durationMs.toFloat()).coerceIn(0.01f, 0.99f)
                } else {
                    0.05f
                }
                ContinueWatchItem(
                    streamId = id,
                    title = e.title.ifBlank { vod?.name ?: "Film #$id" },
                    posterUrl = e.posterUrl ?: vod?.streamIcon,
                    progressFraction = progress,
                    resumeMs = e.positionMs,
                    extension = vod?.containerExtension ?: "mp4"
                )
            }.take(10)

    /** Ri-mappa le locandine senza rileggere il DB. */
    internal fun refreshContinueWatchingPosters() {
        val entities = lastResumeEntities
        // With no cached rows it returns early, so it never clears an existing list.
        if (entities.isEmpty()) return
        _state.update { it.copy(continueWatching = mapContinue(entities)) }
    }

    /** Scarica in background le liste (film + serie) per avere le copertine pronte. */
    internal fun prefetchLists(creds: Credentials) {
        // Cancelling first keeps at most one prefetch job tracked here.
        prefetchJob?.cancel()
        prefetchJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                launchPrefetches(this, ChannelsSourceFactory.create(creds))
            } catch (e: Exception) {
                // Lista prefetch e' bonus: se fallisce, uso i dati disponibili.
            }
        }
    }

    fun loadUserInfo() {
        viewModelScope.launch {
            // Reads the current credentials once, not as a stream.
            val creds = prefs.credentialsFlow.first()
            loadWithCreds(creds)
        }
    }

    internal suspend fun loadWithCreds(creds: Credentials?) {
        if (creds == null) {
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Non autenticato"
            )
            return
        }
        // On the Stalker path, the portal's connection limit (2 when it gives none) is saved and
        // shown. Active connections are left blank.
        if (creds.isStalker) {
            // The triple holds the expiry text, the days remaining and the connection limit.
            val info = fetchStalkerAccountInfo(creds)
            prefs.saveMaxConnections(info.third)
            _state.value = _state.value.copy(
                isLoading = false,
                username = creds.username,
                expDateFormatted = info.first,
                daysRemaining = info.second,
                isExpiringSoon = info.second >= 0 && info.second < 8,
                isExpired = info.second < 0,
                activeConnections = "",
                maxConnections = info.third.toString(),
                error = null
            )
            return
        }
        try {
            val api = XtreamClient.api(creds.serverUrl)
            val resp = api.authenticate(creds.username, creds.password)
            val userInfo = resp.userInfo
            // expDate is a Unix timestamp in seconds, so now is also in seconds.
            val expTimestamp = userInfo?.expDate?.toLongOrNull()
            val now = System.currentTimeMillis() / 1000
            val expiry: String
            val days: Int
            if (expTimestamp != null && expTimestamp > 0) {
                val date = java.util.Date(expTimestamp * 1000)
                val fmt = java.text.SimpleDateFormat("dd MMMM yyyy", java.util.Locale.ITALIAN)
                expiry = fmt.format(date)
                // floorDiv rounds down, so an expiry one hour ago gives -3600/86400 = -1 and
                // counts as expired. Plain division would give 0.
                days = Math.floorDiv(expTimestamp - now, 86400L).toInt()
            } else {
                expiry = "Illimitato"
                // A missing, zero or non-numeric expiry means unlimited. Int.MAX_VALUE makes both
                // isExpiringSoon and isExpired false.
                days = Int.MAX_VALUE
            }
            val maxConn = userInfo?.maxConnections ?: "1"
            // A non-numeric limit is saved as 1, while the raw string is still what the screen
            // shows.
            prefs.saveMaxConnections(maxConn.toIntOrNull() ?: 1)
            _state.value = _state.value.copy(
                isLoading = false,
                username = userInfo?.username ?: creds.username,
                expDateFormatted = expiry,
                daysRemaining = days,
                isExpiringSoon = days in 0..7,
                isExpired = days < 0,
                activeConnections = userInfo?.activeConnections ?: "0",
                maxConnections = maxConn,
                error = null
            )
        } catch (e: Exception) {
            // On failure only isLoading and error change, so any previously loaded account fields
            // stay visible.
            _state.value = _state.value.copy(
                isLoading = false,
                error = e.message ?: "Errore caricamento info"
            )
        }
    }

    private suspend fun fetchStalkerAccountInfo(creds: Credentials): Triple<String, Int, Int> {
        // Any failure in building the request, reading the body or parsing the JSON falls back to
        // unlimited with a limit of 2.
        return runCatching {
            // Trimming the trailing slash avoids a double slash before portal.php.
            val base = creds.serverUrl.trimEnd('/')
            val mac = XtreamClient.getDeviceMac()
            val token = creds.token
            val url = "$base/portal.php?type=account_info&action=get_main_info&JsHttpRequest=1-xml&mac=$mac"
            val request = okhttp3.Request.Builder()
                .url(url)
                .header("Cookie", "mac=$mac; stb_lang=en; timezone=Europe/Rome")
                .header("Authorization", if (token.isNotBlank()) "Bearer $token" else "")
                .header("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 2738 Mobile Safari/533.3")
                .build()
            // The blocking read runs on the IO dispatcher so that the caller's thread is not held.
            val body = kotlinx.coroutines.withContext(Dispatchers.IO) {
                readStalkerBody(request)
            }
            val js = org.json.JSONObject(body).optJSONObject("js")
            // Takes the first non-blank value among end_date, exp_date and phone. A missing key
            // gives an empty string from optString and is skipped.
            val expiryRaw = listOf(
                js?.optString("end_date"),
                js?.optString("exp_date"),
                js?.optString("phone")
            ).firstOrNull { !it.isNullOrBlank() }
            // A numeric value is read as seconds and converted to milliseconds. Otherwise it is
            // parsed as "yyyy-MM-dd HH:mm:ss", and unparsable text yields null.
            val expiryMillis = expiryRaw?.let { raw ->
                raw.toLongOrNull()?.let { it * 1000 }
                    ?: runCatching {
                        java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ITALIAN)
                            .parse(raw)?.time
                    }.getOrNull()
            }
            if (expiryMillis == null || expiryMillis <= 0) {
                Triple("Illimitato", Int.MAX_VALUE, 2)
            } else {
                // Long division truncates toward zero: 36 hours left gives 1, and 12 hours past
                // expiry gives 0.
                val days = ((expiryMillis - System.currentTimeMillis()) / 86_400_000L).toInt()
                val expiry = java.text.SimpleDateFormat("dd MMMM yyyy", java.util.Locale.ITALIAN)
                    .format(java.util.Date(expiryMillis))
                // A missing or non-numeric max_connections becomes 2.
                Triple(expiry, days, js?.optString("max_connections")?.toIntOrNull() ?: 2)
            }
        }.getOrElse { Triple("Illimitato", Int.MAX_VALUE, 2) }
    }
}
