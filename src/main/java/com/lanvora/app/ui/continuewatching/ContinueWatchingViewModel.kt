package com.lanvora.app.ui.continuewatching

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.db.ResumeEntity
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.first

/**
 * ViewModel della riga "Continua a guardare".
 *
 * Osserva l'intera tabella del resume e la filtra per tipo (film oppure
 * serie): teniamo in testa solo le posizioni attive, e in fondo i contenuti
 * finiti. Per i film risolviamo poster e estensione confrontando i
 * `stream_id` con il catalogo VOD. Per gli episodi, quando si riparte la
 * riproduzione, chiediamo gli `SeriesInfo` della serie per passare al player
 * l'estensione dell'episodio.
 */
class ContinueWatchingViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = ResumeRepository.get(app)
    private val prefs = UserPrefs.get(app)

    private var cachedSource: ChannelsSource? = null

    private val _state = MutableStateFlow(ContinueUiState())
    val state: StateFlow<ContinueUiState> = _state.asStateFlow()

    /** Tipo mostrato; di default i film. */
    private var kind: ContinueKind = ContinueKind.MOVIES
    private var collectJob: Job? = null

    /** Indice catalogo VOD per risolvere cover + estensione dei film. */
    private var vodById: Map<Int, VodStream> = emptyMap()

    /**
     * Istantanee delle ultime estensioni funzionanti dei singoli episodi.
     * Permette alla risoluzione di NON ripetere il giro di `HEAD` ogni volta.
     */
    private val estensioniTrovate = ConcurrentHashMap<String, String>()

    fun load(kind: ContinueKind) {
        this.kind = kind
        // Cancelling the previous collection keeps only one collector writing to the state when
        // the kind changes.
        collectJob?.cancel()
        collectJob = viewModelScope.launch {
            // Only records whose mediaType equals exactly this string are kept, so other media
            // types never appear in either list.
            val targetType = if (kind == ContinueKind.MOVIES) "vod" else "ep"
            repo.allFlow().collect { all ->
                // Le due liste partono entrambe dai record del tipo richiesto:
                // le più recenti in testa, i finiti (già guardati) in fondo.
                // La riga "in corso" tiene solo le posizioni non finite e
                // maggiori di zero.
                val tutti    = all.filter { it.mediaType == targetType }
                // A zero position means playback never advanced, so such records stay out of the
                // "in progress" row even when not finished.
                val inCorso  = tutti
                    .filter { !it.finished && it.positionMs > 0 }
                    .sortedByDescending { it.updatedAt }
                val finiti   = tutti
                    .filter { it.finished }
                    .sortedByDescending { it.updatedAt }
                // Each emission rebuilds the whole state through toUi, which reads vodById, so
                // posters appear without conPoster once the index has loaded.
                _state.value = ContinueUiState(
                    items   = inCorso.map { it.toUi() },
                    watched = finiti.map { it.toUi() },
                    loading = false,
                )
            }
        }

        // Indice VOD per i poster dei film.
        if (kind == ContinueKind.MOVIES) {
            // The catalog loads in parallel with the collection, so items may already be shown
            // without a cover; conPoster patches them afterwards.
            viewModelScope.launch(Dispatchers.IO) {
                val src = source() ?: return@launch
                src.getVodStreams(null).getOrNull()?.let { lista ->
                    vodById = lista.associateBy { it.streamId }
                    // Aggiorna la cover dove l'item non ce l'aveva.
                    _state.update {
                        it.copy(
                            items   = it.items.conPoster(),
                            watched = it.watched.conPoster(),
                        )
                    }
                }
            }
        }
    }

    /** Riempie la cover dove assente, prendendola dal catalogo VOD all'indice. */
    private fun List<ContinueItem>.conPoster(): List<ContinueItem> = map { item ->
        if (item.posterUrl != null) item
        else item.copy(posterUrl = item.streamId.toIntOrNull()?.let { vodById[it] }?.streamIcon)
    }

    /**
     * Until the VOD index has loaded, vodById is empty and the cover comes only from the stored
     * posterUrl.
     */
    private fun ResumeEntity.toUi(): ContinueItem {
        val sid = streamId.toIntOrNull()
        val cover = sid?.let { vodById[it] }?.streamIcon
        return ContinueItem(
            mediaKey    = mediaKey,
            streamId    = streamId,
            title       = title.ifBlank { "Senza titolo" },
            posterUrl   = posterUrl ?: cover,
            positionMs  = positionMs,
            durationMs  = durationMs,
            seriesId    = seriesId,
            updatedAt   = updatedAt,
        )
    }

    fun markWatched(item: ContinueItem) {
        viewModelScope.launch { repo.markFinished(item.mediaKey) }
    }

    /** Rimuove del tutto il contenuto dalla riga. */
    fun forget(item: ContinueItem) {
        viewModelScope.launch { repo.forget(item.mediaKey) }
    }

    /**
     * Costruisce la destinazione di riproduzione per un item della riga.
     * Per i film basta l'estensione del catalogo. Per gli episodi si chiedono
     * le info della serie per recuperare l'estensione dell'episodio specifico;
     * in mancanza si ripiega su `mp4`.
     */
    suspend fun resolveTarget(item: ContinueItem): PlaybackTarget = withContext(Dispatchers.IO) {
        // The branch follows the kind passed to the last load(), not a field of the item.
        if (kind == ContinueKind.MOVIES) {
            // A non-numeric streamId becomes 0 for the lookup.
            val sid = item.streamId.toIntOrNull() ?: 0
            // If the index is not ready yet, the catalog is fetched again; any failure is
            // swallowed and the extension falls back to "mp4".
            val ext = vodById[sid]?.containerExtension
                ?: runCatching { source()?.getVodStreams(null)?.getOrNull()?.firstOrNull { it.streamId == sid } }
                    .getOrNull()?.containerExtension
            PlaybackTarget(
                isSeries    = false,
                id          = item.streamId,
                extension   = ext ?: "mp4",
                title       = item.title,
                resumeMs    = item.positionMs,
                seriesId    = 0,
            )
        } else {
            // streamId è l'ID dell'episodio.
            val seriesId = item.seriesId ?: 0
            // A missing or non-positive seriesId skips the series info request and uses HEAD
            // probing instead.
            val ext = if (seriesId > 0) {
                runCatching { source()?.getSeriesInfo(seriesId)?.getOrNull() }
                    .getOrNull()
                    ?.episodes?.values?.flatten()
                    ?.firstOrNull { it.id == item.streamId }
                    ?.containerExtension
            } else {
                // Episodi senza seriesId: si provano le estensioni con HEAD,
                // con cache dei risultati.
                estensioneEsistente(item.streamId)
            }
            PlaybackTarget(
                isSeries    = true,
                id          = item.streamId,
                extension   = ext ?: "mp4",
                title       = item.title,
                resumeMs    = item.positionMs,
                seriesId    = seriesId,
            )
        }
    }

    /**
     * Indovina l'estensione funzionante di un episodio verificandole una alla
     * volta con HEAD. Le istantanee per episodio sopravvivono alla chiamata
     * successiva, così non si ripete la sequenza di tentativi.
     */
    private suspend fun estensioneEsistente(episodeId: String): String? = withContext(Dispatchers.IO) {
        // A cache hit skips all network requests.
        estensioniTrovate[episodeId]?.let { return@withContext it }
        val src = source() ?: return@withContext null
        // The order decides the result: the first extension answering with success wins. When none
        // succeeds, null is returned, nothing is cached, and the next call probes again.
        for (ext in listOf("mp4", "mkv", "avi")) {
            val url = src.resolveEpisodeUrl(episodeId, ext).getOrNull() ?: continue
            // Network errors count as a failed attempt instead of ending the loop.
            val ok = runCatching {
                XtreamClient.httpClient
                    .newCall(okhttp3.Request.Builder().url(url).head().build())
                    .execute()
                    .use { it.isSuccessful }
            }.getOrDefault(false)
            if (ok) {
                estensioniTrovate[episodeId] = ext
                return@withContext ext
            }
        }
        null
    }

    private suspend fun source(): ChannelsSource? {
        cachedSource?.let { return it }
        // Without credentials nothing is cached, so a later call can still create the source once
        // they exist.
        val creds = prefs.credentialsFlow.first() ?: return null
        return ChannelsSourceFactory.create(creds).also { cachedSource = it }
    }
}
