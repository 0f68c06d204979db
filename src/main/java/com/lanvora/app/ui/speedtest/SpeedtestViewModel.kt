/*
 * Runs a network speed test and publishes each stage through a StateFlow of SpeedtestState.
 * start() drives a fixed sequence on viewModelScope: client geo and ISP lookup, fast.com target
 * discovery with a Cloudflare fallback, a ping and jitter sample, a timed parallel download, a
 * one-second pause and a timed parallel upload. The chosen URL lists are stored in downloadUrls
 * and uploadUrls, which the ping, download and upload steps read, so discovery must finish before
 * them. Download and upload each pair parallel workers adding to a shared AtomicLong byte counter
 * with a coroutine that turns that counter into live Mbps.
 */
package com.lanvora.app.ui.speedtest

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.XtreamClient
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.sqrt
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import org.json.JSONObject

/**
 * Speedtest multi-thread.
 *
 * Modalità download preferita: fast.com (Netflix).
 *   1. Fetch token statico fast.com → API JSON → lista URL OCA Netflix.
 *   2. Download/upload sugli OCA con `/range/0-{CHUNK}` per richiedere solo
 *      il primo segmento (100 MB download, 25 MB upload).
 *
 * Fallback automatico: Cloudflare `__down` / `__up` se fast fallisce.
 */
class SpeedtestViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Only this class writes the state; each step replaces it with a copy, so fields set earlier
     * (server name, ping) stay visible in later phases.
     */
    private val _state = MutableStateFlow(SpeedtestState())
    val state: StateFlow<SpeedtestState> = _state.asStateFlow()

    /**
     * Holds the running test so a second start() can cancel it before launching a new one.
     */
    private var testJob: Job? = null

    @Suppress("SpellCheckingInspection")
    private val FAST_TOKEN = "YOUR_FAST_COM_TOKEN"
    /**
     * Built from FAST_TOKEN during construction, so FAST_TOKEN must stay declared above this
     * property or it would still be null when the string is made.
     */
    private val FAST_API = "https://api.fast.com/netflix/speedtest/v2?https=true&token=$FAST_TOKEN&urlCount=5"

    /**
     * Not an OCA URL, so it is requested as is, without a range path; its own query asks for
     * 100,000,000 bytes.
     */
    private val CF_DOWN_FALLBACK = "https://speed.cloudflare.com/__down?bytes=100000000"
    private val CF_UP_FALLBACK = "https://speed.cloudflare.com/__up"

    /**
     * Number of parallel download workers; with a five-URL list, workers 1 to 6 use indices 0, 1,
     * 2, 3, 4 and 0 again.
     */
    private val DOWN_THREADS = 6
    private val UP_THREADS = 4
    /**
     * Each worker stops opening or reading bodies once this much time has passed since its own
     * start.
     */
    private val DOWN_DURATION_MS = 15_000L
    private val UP_DURATION_MS = 10_000L
    /**
     * Bytes received before the first progress tick at or past this mark are left out of the final
     * download figure.
     */
    private val DOWN_WARMUP_MS = 3_000L

    // Chunk size per range-request su OCA Netflix.
    private val DOWN_CHUNK_BYTES = 100L * 1024 * 1024   // 100 MB: ~16s @ 50 Mbps, ~5s @ 160 Mbps
    /**
     * Sent as the declared length of every upload body and used as the range size in OCA upload
     * URLs.
     */
    private val UP_CHUNK_BYTES = 25L * 1024 * 1024      // 25 MB

    // Default a Cloudflare, ma vengono sostituiti dal fast.com al volo
    private var downloadUrls = listOf(CF_DOWN_FALLBACK)
    /**
     * Shared mutable targets: start() overwrites both lists on every run before ping, download and
     * upload read them.
     */
    private var uploadUrls = listOf(CF_UP_FALLBACK)

    /**
     * Any field is null when the lookup fails or the JSON value is missing or blank.
     */
    private data class GeoInfo(
        val ip: String?,
        val countryCode: String?,
        val country: String?,
        val city: String?,
        val isp: String?,
    ) {
        // Joins only the non-null parts: city X with no country gives "X"; both null gives the
        // Italian unknown-location text.
        val locationLabel: String
            get() = listOfNotNull(city, country).joinToString(", ").ifBlank { "posizione sconosciuta" }
    }

    /**
     * Called again while a test runs, it restarts from the GEO phase rather than running two tests
     * at once.
     */
    fun start() {
        // Cancelling the old job stops its workers at their next suspension or loop check, so they
        // stop adding to the shared URL lists' users.
        testJob?.cancel()
        // Resets every result field; activeThreads reports the download worker count.
        _state.value = SpeedtestState(phase = SpeedtestState.Phase.GEO, activeThreads = DOWN_THREADS)
        testJob = viewModelScope.launch {
            // Geo and target lookups absorb their own failures, so they reach this try only as
            // empty results, never as exceptions.
            try {
                // 1) Geo + IP + provider
                val geo = fetchGeoInfo()

                // 2) Tentativo di riempire URL con fast.com (Netflix)
                val (targetsUrls, netflixLocation) = fetchFastTargets()
                // An empty list means the fast.com request, parse or URL extraction failed, so
                // both directions switch back to the Cloudflare endpoints.
                if (targetsUrls.isNotEmpty()) {
                    downloadUrls = targetsUrls
                    uploadUrls = targetsUrls
                } else {
                    downloadUrls = listOf(CF_DOWN_FALLBACK)
                    uploadUrls = listOf(CF_UP_FALLBACK)
                }

                _state.value = _state.value.copy(
                    phase = SpeedtestState.Phase.PING,
                    serverName = if (targetsUrls.isNotEmpty()) {
                        // Uses the city most targets report, for example "fast.com · A"; with no
                        // city it shows the generic label.
                        netflixLocation?.let { "fast.com · $it" } ?: "fast.com (Netflix)"
                    } else "Cloudflare (fallback)",
                    clientLocation = geo.locationLabel,
                    clientIp = geo.ip,
                    clientIsp = geo.isp,
                )

                // 3) Ping
                val (ping, jitter) = measurePing()
                // Progress and live speed are zeroed so the download gauge starts from nothing.
                _state.value = _state.value.copy(
                    phase = SpeedtestState.Phase.DOWNLOAD,
                    pingMs = ping, jitterMs = jitter, progress = 0f, currentMbps = 0f,
                )

                // 4) Download multi-thread
                val downloadMbps = measureMultiThreadDownload()
                _state.value = _state.value.copy(
                    downloadMbps = downloadMbps,
                    currentMbps = downloadMbps,
                    progress = 1f,
                )

                // Keeps the final download figure on screen briefly before the upload phase resets
                // the gauge.
                delay(1000)

                // 5) Upload multi-thread
                _state.value = _state.value.copy(
                    phase = SpeedtestState.Phase.UPLOAD,
                    progress = 0f, currentMbps = 0f,
                )
                val uploadMbps = measureMultiThreadUpload()
                _state.value = _state.value.copy(
                    phase = SpeedtestState.Phase.DONE,
                    uploadMbps = uploadMbps,
                    currentMbps = uploadMbps,
                    progress = 1f,
                )
            } catch (e: CancellationException) {
                // Rethrown so a cancelled test ends silently instead of being shown as an ERROR
                // phase.
                throw e
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    phase = SpeedtestState.Phase.ERROR,
                    error = e.message ?: "errore sconosciuto",
                )
            }
        }
    }

    // ── Geo + ISP ────────────────────────────────────────────────────────────

    private suspend fun fetchGeoInfo(): GeoInfo = withContext(Dispatchers.IO) {
        // Any network or JSON failure turns into an all-null GeoInfo, so start() never fails here.
        runCatching {
            val client = XtreamClient.httpClient
            val req = Request.Builder().url("http://ip-api.com/json/").build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return@use GeoInfo(null, null, null, null, null)
                val json = JSONObject(body)
                // optString yields an empty string for absent keys; takeIf turns empty or blank
                // values into null.
                GeoInfo(
                    ip = json.optString("query").takeIf { it.isNotBlank() },
                    countryCode = json.optString("countryCode").takeIf { it.isNotBlank() },
                    country = json.optString("country").takeIf { it.isNotBlank() },
                    city = json.optString("city").takeIf { it.isNotBlank() },
                    isp = json.optString("isp").takeIf { it.isNotBlank() },
                )
            }
        }.getOrElse { GeoInfo(null, null, null, null, null) }
    }

    // ── fast.com (Netflix) target discovery ─────────────────────────────────

    /**
     * Fetch della lista dei Netflix OCA raggiungibili dall'utente.
     * @return Pair(urlList, locationCity) — url list vuota se fallimento.
     */
    private suspend fun fetchFastTargets(): Pair<List<String>, String?> = withContext(Dispatchers.IO) {
        // Every failure maps to an empty list, which start() treats as the signal to use the
        // fallback.
        runCatching {
            val client = XtreamClient.httpClient
            val req = Request.Builder().url(FAST_API).build()
            client.newCall(req).execute().use { resp ->
                val body = resp.body?.string() ?: return@use Pair(emptyList<String>(), null)
                val json = JSONObject(body)
                // A response without a targets array counts as a failure.
                val targets = json.optJSONArray("targets") ?: return@use Pair(emptyList<String>(), null)
                val urls = mutableListOf<String>()
                val cityVotes = mutableListOf<String>()
                // URLs and cities are collected independently, so a target with a URL but no city
                // still counts as a target.
                for (i in 0 until targets.length()) {
                    val t = targets.getJSONObject(i)
                    val url = t.optString("url").takeIf { it.isNotBlank() }
                    if (url != null) urls.add(url)
                    val loc = t.optJSONObject("location")
                    val city = loc?.optString("city")?.takeIf { it.isNotBlank() }
                    if (city != null) cityVotes.add(city)
                }
                // City più ricorrente tra i target
                val mostFrequentCity = cityVotes.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                Pair(urls.toList(), mostFrequentCity)
            }
        }.getOrElse { Pair(emptyList(), null) }
    }

    // ── Range-request helper ────────────────────────────────────────────────

    /**
     * Aggiunge `/range/0-{size}` all'URL (prima della query string, se presente)
     * per limitare la richiesta al range 0-size.
     */
    private fun rangeUrl(baseUrl: String, sizeBytes: Long): String {
        val qIdx = baseUrl.indexOf('?')
        return if (qIdx >= 0) {
            // Inserisci /range/0-N tra path e query string
            val path = baseUrl.substring(0, qIdx)
            val query = baseUrl.substring(qIdx + 1)
            "$path/range/0-${sizeBytes}?$query"
        } else {
            "$baseUrl/range/0-$sizeBytes"
        }
    }

    /** True se l'URL è un target Netflix OCA (richiede range-request per download sensato). */
    private fun isOca(url: String): Boolean = url.contains("nflxvideo.net")

    /**
     * Only OCA targets get the range path; the fallback URL already limits its size through its
     * own query.
     */
    private fun downloadRequestUrl(base: String): String =
        if (isOca(base)) rangeUrl(base, DOWN_CHUNK_BYTES) else base

    private fun uploadRequestUrl(base: String): String =
        if (isOca(base)) rangeUrl(base, UP_CHUNK_BYTES) else base

    // ── Ping ────────────────────────────────────────────────────────────────

    private suspend fun measurePing(): Pair<Int, Int> = withContext(Dispatchers.IO) {
        // The empty-list case falls back to Cloudflare, though start() always leaves at least one
        // URL.
        val sampleUrl = downloadUrls.firstOrNull() ?: CF_DOWN_FALLBACK
        // Per OCA Netflix: range piccolo per testare latenza senza scaricare troppo
        val pingUrl = if (isOca(sampleUrl)) rangeUrl(sampleUrl, 10) else sampleUrl
        val pings = mutableListOf<Long>()
        // Each sample times a full request; a failed request still records its elapsed time, and
        // each sample is capped at 9999 ms.
        repeat(6) {
            val start = System.nanoTime()
            runCatching {
                val req = Request.Builder().url(pingUrl).apply {
                    // The fallback is probed with HEAD; OCA targets get a GET for a 10-byte range
                    // instead, and the body is never read before use closes it.
                    if (!isOca(sampleUrl)) head()
                }.build()
                XtreamClient.httpClient.newCall(req).execute().use { it.isSuccessful }
            }
            val rtt = (System.nanoTime() - start) / 1_000_000
            pings += rtt.coerceAtMost(9999)
        }
        // The first sample, which may also include opening the connection, is dropped when more
        // than one exists.
        val dropFirst = if (pings.size > 1) pings.drop(1) else pings
        // Example: samples 120, 40, 50, 30, 60, 40 drop 120; the sum 220 over 5 gives 44 ms by
        // integer division.
        val avg = (dropFirst.sum() / dropFirst.size).toInt()
        val mean = dropFirst.average()
        val varSum = dropFirst.map { (it - mean) * (it - mean) }.average()
        // Jitter is the population standard deviation: squared deviations 16, 36, 196, 256, 16
        // average 104, whose root truncates to 10 ms.
        val jitter = sqrt(varSum).toInt()
        avg to jitter
    }

    // ── Multi-thread download (OCA con range) ───────────────────────────────

    private suspend fun measureMultiThreadDownload(): Float = coroutineScope {
        val testStart = System.nanoTime()
        val totalBytes = AtomicLong(0)
        val cancelFlag = AtomicBoolean(false)

        // -1 means the warm-up snapshot has not been taken yet; it is set once by the progress
        // coroutine.
        val warmupBytes = AtomicLong(-1L)
        val warmupNs = AtomicLong(0L)

        // Samples the counter every 300 ms: 3,750,000 new bytes in 300 ms shows as 100 Mbps.
        val progressJob = launch {
            var lastT = System.currentTimeMillis()
            var lastBytes = 0L
            val windowMs = 300L
            while (!cancelFlag.get()) {
                delay(windowMs)
                val nowMs = System.currentTimeMillis()
                val cur = totalBytes.get()
                val elapsedMs = (nowMs - lastT).toDouble()
                if (elapsedMs > 0) {
                    val mbps = ((cur - lastBytes) * 8.0 / (elapsedMs / 1000.0) / 1_000_000).toFloat()
                    val totalElapsedMs = (System.nanoTime() - testStart) / 1_000_000
                    // The snapshot is taken on the first tick at or after 3 s, so the cut may land
                    // up to one window later.
                    if (totalElapsedMs >= DOWN_WARMUP_MS && warmupBytes.get() < 0) {
                        warmupBytes.set(cur)
                        warmupNs.set(System.nanoTime())
                    }
                    // Progress comes from elapsed time, not bytes, and is clamped to 1 at 15 s.
                    val progress = (totalElapsedMs.toFloat() / DOWN_DURATION_MS).coerceIn(0f, 1f)
                    _state.value = _state.value.copy(currentMbps = mbps, progress = progress)
                    lastT = nowMs
                    lastBytes = cur
                }
            }
        }

        val jobs = (1..DOWN_THREADS).map { threadIdx ->
            async(Dispatchers.IO) {
                // Spreads workers across the URL list round-robin; a single fallback URL serves
                // every worker.
                val baseUrl = downloadUrls[(threadIdx - 1) % downloadUrls.size]
                val reqUrl = downloadRequestUrl(baseUrl)
                val start = System.nanoTime()
                // When a body ends before DOWN_DURATION_MS, the same request is sent again. A
                // cancelled run (start() again, or the screen closed) stops at the next read.
                while (isActive && (System.nanoTime() - start) / 1_000_000 < DOWN_DURATION_MS) {
                    val req = Request.Builder().url(reqUrl).build()
                    runCatching {
                        // Failures are swallowed so one bad target or dropped connection only ends
                        // that request; the worker then retries the same URL.
                        XtreamClient.httpClient.newCall(req).execute().use { resp ->
                            val body = resp.body?.source() ?: return@use
                            // Data is read into a scratch buffer and cleared right away; only the
                            // byte count is kept.
                            val sink = Buffer()
                            do {
                                if (body.exhausted()) break
                                val n = body.read(sink, 64 * 1024L)
                                if (n <= 0) break
                                sink.clear()
                                totalBytes.addAndGet(n)
                            } while (isActive && (System.nanoTime() - start) / 1_000_000 < DOWN_DURATION_MS)
                        }
                    }
                    // Pause between repeated requests; it also throws when the run is cancelled.
                    delay(50)
                }
            }
        }
        // coroutineScope waits for every child, so the progress loop must be stopped after the
        // workers or this function would never return.
        jobs.awaitAll()
        cancelFlag.set(true)
        progressJob.cancel()

        val measuredWarmupBytes = warmupBytes.get()
        val measuredWarmupNs = warmupNs.get()
        val finalBytes: Double
        val finalSeconds: Double
        // Example: 40,000,000 bytes at the snapshot and 190,000,000 at the end over 12 s give
        // 150,000,000 × 8 / 12 / 10^6 = 100 Mbps.
        if (measuredWarmupBytes >= 0 && measuredWarmupNs > 0) {
            finalBytes = (totalBytes.get() - measuredWarmupBytes).toDouble()
            val elapsedNs = System.nanoTime() - measuredWarmupNs
            finalSeconds = maxOf(0.1, elapsedNs / 1_000_000_000.0)
        } else {
            finalBytes = totalBytes.get().toDouble()
            val elapsedNs = System.nanoTime() - testStart
            // The 0.1 s floor keeps a near-zero duration from inflating or dividing the result by
            // zero.
            finalSeconds = maxOf(0.1, elapsedNs / 1_000_000_000.0)
        }
        (finalBytes * 8.0 / finalSeconds / 1_000_000).toFloat()
    }

    // ── Multi-thread upload (OCA con range) ─────────────────────────────────

    private suspend fun measureMultiThreadUpload(): Float = coroutineScope {
        val testStart = System.nanoTime()
        val totalBytes = AtomicLong(0)
        val cancelFlag = AtomicBoolean(false)

        // Same 300 ms sampling as the download, but it takes no warm-up snapshot.
        val progressJob = launch {
            var lastT = System.currentTimeMillis()
            var lastBytes = 0L
            val windowMs = 300L
            while (!cancelFlag.get()) {
                delay(windowMs)
                val nowMs = System.currentTimeMillis()
                val cur = totalBytes.get()
                val elapsedMs = (nowMs - lastT).toDouble()
                if (elapsedMs > 0) {
                    val mbps = ((cur - lastBytes) * 8.0 / (elapsedMs / 1000.0) / 1_000_000).toFloat()
                    val totalElapsedMs = (System.nanoTime() - testStart) / 1_000_000
                    val progress = (totalElapsedMs.toFloat() / UP_DURATION_MS).coerceIn(0f, 1f)
                    _state.value = _state.value.copy(currentMbps = mbps, progress = progress)
                    lastT = nowMs
                    lastBytes = cur
                }
            }
        }

        val jobs = (1..UP_THREADS).map { threadIdx ->
            async(Dispatchers.IO) {
                val baseUrl = uploadUrls[(threadIdx - 1) % uploadUrls.size]
                val reqUrl = uploadRequestUrl(baseUrl)
                val chunkSz = 1024 * 1024
                // A 1 MiB slice filled with the repeating pattern 0 to 255, reused for every
                // write.
                val dataBytes = ByteArray(chunkSz) { (it and 0xFF).toByte() }
                val start = System.nanoTime()
                // Each worker keeps posting new bodies until its own 10 s window ends or the run
                // is cancelled.
                while (isActive && !cancelFlag.get() && (System.nanoTime() - start) / 1_000_000 < UP_DURATION_MS) {
                    val body = object : RequestBody() {
                        override fun contentType() = "application/octet-stream".toMediaTypeOrNull()
                        // Every body declares the full chunk length even though writeTo may stop
                        // early when time runs out.
                        override fun contentLength() = UP_CHUNK_BYTES
                        override fun writeTo(sink: BufferedSink) {
                            var written = 0L
                            // isActive here belongs to the enclosing async coroutine, so
                            // cancelling the run stops writing at the next slice.
                            while (isActive && written < UP_CHUNK_BYTES && (System.nanoTime() - start) / 1_000_000 < UP_DURATION_MS) {
                                val toWrite = minOf(dataBytes.size.toLong(), UP_CHUNK_BYTES - written).toInt()
                                sink.write(dataBytes, 0, toWrite)
                                sink.flush()
                                written += toWrite
                                // Bytes are counted as soon as they are written to the sink and
                                // flushed.
                                totalBytes.addAndGet(toWrite.toLong())
                            }
                        }
                    }
                    val req = Request.Builder().url(reqUrl).post(body).build()
                    runCatching {
                        // Errors are swallowed; the loop simply starts another body until the time
                        // runs out.
                        XtreamClient.httpClient.newCall(req).execute().use { it.isSuccessful }
                    }
                }
            }
        }
        // The progress coroutine must be stopped after all workers finish, or coroutineScope would
        // not return.
        jobs.awaitAll()
        cancelFlag.set(true)
        progressJob.cancel()

        val elapsedNs = System.nanoTime() - testStart
        // Unlike the download, the whole run counts: 50,000,000 bytes over 10 s give 40 Mbps.
        val elapsedS = maxOf(0.1, elapsedNs / 1_000_000_000.0)
        val bytes = totalBytes.get()
        val mbps = (bytes * 8.0 / elapsedS / 1_000_000).toFloat()
        // Any infinite, NaN or negative result is reported as 0.
        if (mbps.isInfinite() || mbps.isNaN() || mbps < 0f) 0f else mbps
    }
}
