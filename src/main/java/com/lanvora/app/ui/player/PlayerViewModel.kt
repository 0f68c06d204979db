/*
 * Drives the player screen by resolving playable URLs for live channels, films and series episodes
 * through a lazily built ChannelsSource. Everything is published as a single immutable
 * PlayerUiState through a StateFlow. Live loading first blocks on the stream URL, then adds the
 * channel list, an optional preview of the next channel and the current EPG, and a failure in
 * these later steps leaves playback untouched. Zapping moves the index at once and then resolves
 * the URL in a cancellable job, checking the index so that only the latest target's result lands.
 * Films and episodes take their start position from an explicit argument or the resume store, and
 * saveResumePosition writes positions back.
 */
package com.lanvora.app.ui.player

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.models.Episode
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive

class PlayerViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = UserPrefs.get(app)
    private val resumeRepo = ResumeRepository.get(app)

    private val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /**
     * Built on the first successful source() call and then reused for the rest of this ViewModel's
     * life.
     */
    private var cachedSource: ChannelsSource? = null
    private var heartbeatJob: Job? = null
    /**
     * Holds only the most recent zap resolve, so a newer zap can cancel the one still running.
     */
    private var zapJob: Job? = null

    private fun startHeartbeat(ignored: String) {
        heartbeatJob?.cancel()
    }

    private fun stopHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = null
    }

    override fun onCleared() {
        stopHeartbeat()
        super.onCleared()
    }

    fun loadLive(streamId: Int) {
        viewModelScope.launch {
            // A null source means credentials were missing, and source() has already put an error
            // into the state.
            val src = source() ?: return@launch

            // 1) Risoluzione dello stream richiesto. Bloccante per l'avvio player.
            val pairResult = src.resolveLiveUrl(streamId)
            // On success the state is copied, so fields that are already set survive and only the
            // stream fields change.
            if (pairResult.isSuccess) {
                val (url, fallbackUrl) = pairResult.getOrThrow()
                _state.value = _state.value.copy(
                    mediaType = MediaType.LIVE,
                    primaryUrl = url,
                    fallbackUrl = fallbackUrl,
                    isReady = true
                )
            }
            // On failure the whole state is replaced by a fresh one that carries only the error,
            // and the early return below skips the catalog and EPG steps.
            pairResult.exceptionOrNull()?.let { e ->
                _state.value = PlayerUiState(error = "Errore stream: ${e.message}")
            }
            if (pairResult.isFailure) return@launch

            // 2) Catalogo canali: opzionale.
            //    Se fallisce, il player resta funzionante.
            val savedCategory = prefs.lastCategoryFlow.first()
            // Both sentinel values are sent to getChannels as null instead of as a category id.
            val categoryId = when (savedCategory) {
                "__all__", "__favorites__" -> null
                else -> savedCategory
            }
            val catalogResult = src.getChannels(categoryId)
            val channels: List<LiveStream> = catalogResult.getOrNull() ?: emptyList()
            // If the stream is not in the list, or the catalog failed and the list is empty, the
            // index falls back to 0; an empty list then gives idx 0 and an empty name.
            val idx = channels.indexOfFirst { it.streamId == streamId }.takeIf { it >= 0 } ?: 0
            val name = channels.getOrNull(idx)?.name.orEmpty()
            // La preview del canale successivo richiede piu' di una connessione disponibile.
            val previewEnabled = prefs.maxConnectionsFlow.first() > 1
            _state.value = _state.value.copy(
                channels = channels,
                currentIndex = idx,
                currentName = name,
                previewEnabled = previewEnabled
            )
            // loadPreviewNext reads channels and previewEnabled from the state, so it must run
            // after the copy above.
            if (previewEnabled) loadPreviewNext()

            // 3) EPG corrente: opzionale, best-effort. Se fallisce non si tocca lo stream.
            loadCurrentEpg(streamId)
        }
    }

    /**
     * Carica l'EPG "ora in onda" per il canale corrente. Best-effort: in caso di errore
     * lascia currentEpg invariato.
     */
    private fun loadCurrentEpg(streamId: Int) {
        viewModelScope.launch {
            val src = source() ?: return@launch
            val result = src.getShortEpg(streamId, 3)
            if (result.isFailure) return@launch
            val programs = result.getOrThrow()
            // Difesa per la race: se nel frattempo l'utente ha cambiato canale, scartiamo
            // il risultato di questo streamId per non sovrascrivere l'EPG del canale nuovo.
            val currentChannel = _state.value.currentChannel
            if (currentChannel != null && currentChannel.streamId != streamId) return@launch
            // The time is in epoch seconds, the unit passed to isLive; when no program is live,
            // the first returned program is shown instead.
            val now = System.currentTimeMillis() / 1000L
            val current = programs.firstOrNull { it.isLive(now) } ?: programs.firstOrNull()
            _state.value = _state.value.copy(currentEpg = current)
        }
    }

    /** Carica lo stream del prossimo canale nella lista (preview UI) senza spostare l'utente. */
    private fun loadPreviewNext() {
        val s = _state.value
        if (!s.previewEnabled || s.channels.isEmpty()) return
        // Wraps around the list: with 5 channels and currentIndex 4, nextIdx is 0.
        val nextIdx = (s.currentIndex + 1) % s.channels.size
        val next = s.channels.getOrNull(nextIdx) ?: return
        viewModelScope.launch {
            val src = source() ?: return@launch
            // Only a success updates the preview fields; on failure they keep whatever they held
            // before.
            src.resolveLiveUrl(next.streamId).onSuccess { (url, _) ->
                _state.value = _state.value.copy(nextChannelUrl = url, nextChannelName = next.name)
            }
        }
    }

    fun zapNext() {
        val s = _state.value
        // Zapping works only when the state reports live playback and a channel list is loaded.
        if (!s.isLive || s.channels.isEmpty()) return
        zapTo((s.currentIndex + 1) % s.channels.size)
    }

    fun zapPrev() {
        val s = _state.value
        if (!s.isLive || s.channels.isEmpty()) return
        // Wraps backwards: with 5 channels and currentIndex 0, prev is 4.
        val prev = (s.currentIndex - 1).let { if (it < 0) s.channels.size - 1 else it }
        zapTo(prev)
    }

    private fun zapTo(index: Int) {
        val s = _state.value
        val target = s.channels.getOrNull(index) ?: return

        // Snapshot per rollback in caso di errore.
        val prevIdx = s.currentIndex
        val prevName = s.currentName

        // The update is optimistic: the index and name move at once, the old URL is cleared and
        // isReady is false while the new one resolves, and the preview is cleared because it
        // belonged to the old neighbour.
        _state.value = s.copy(
            primaryUrl = null,
            currentIndex = index,
            currentName = target.name,
            isReady = false,
            nextChannelUrl = null,
            nextChannelName = ""
        )
        // Annulla la resolve in-flight del zap precedente.
        zapJob?.cancel()
        zapJob = viewModelScope.launch {
            val src = source() ?: return@launch
            val pairResult = src.resolveLiveUrl(target.streamId)
            if (pairResult.isSuccess) {
                val (url, fallbackUrl) = pairResult.getOrThrow()
                // Se non siamo piu' su questo target (utente ha continuato a zappare) abortiamo.
                if (_state.value.currentIndex != index) return@launch
                _state.value = _state.value.copy(primaryUrl = url, fallbackUrl = fallbackUrl, isReady = true)
                // Reads previewEnabled from the fresh state, because it may have changed since the
                // snapshot s was taken.
                if (_state.value.previewEnabled) loadPreviewNext()
                // Carica EPG anche per il nuovo canale del zap.
                loadCurrentEpg(target.streamId)
            }
            // This runs only when the resolve failed; only the index and name are restored from
            // the snapshot taken before the optimistic update.
            pairResult.exceptionOrNull()?.let { e ->
                // Se non siamo piu' su questo target, l'errore e' obsoleto.
                if (_state.value.currentIndex != index) return@launch
                // Ripristina indice e nome del canale precedente.
                _state.value = _state.value.copy(
                    error = "Zap fallito: ${e.message}",
                    currentIndex = prevIdx,
                    currentName = prevName
                )
            }
        }
    }

    /** Azzera l'errore corrente, se presente. */
    fun clearError() {
        if (_state.value.error != null) _state.value = _state.value.copy(error = null)
    }

    /**
     * Any resumeMs of 0 or more is used as given; a negative value (the default -1) looks up the
     * stored position. A missing or finished entry gives 0, and an unfinished stored 90000 gives
     * 90000.
     */
    fun loadVod(streamId: Int, extension: String, resumeMs: Long = -1, title: String = "") {
        viewModelScope.launch {
            // Awaited before the resume lookup below.
            resumeRepo.migrateLegacyOnce()
            val src = source() ?: return@launch
            // The "type:id" format is split back into type and id by saveResumePosition.
            val key = "vod:$streamId"
            val startMs = if (resumeMs >= 0) resumeMs else resumeRepo.get(key)?.takeIf { !it.finished }?.positionMs ?: 0L
            src.resolveVodUrl(streamId, extension).onSuccess { url ->
                _state.value = PlayerUiState(
                    mediaType = MediaType.VOD, primaryUrl = url, fallbackUrl = null, isReady = true,
                    resumePositionMs = startMs, mediaKey = key, currentName = title
                )
            }
            .onFailure { _state.value = PlayerUiState(error = "Errore film: ${it.message}") }
        }
    }

    fun loadEpisode(episodeId: String, extension: String, resumeMs: Long = -1, title: String = "", seriesId: Int? = null) {
        viewModelScope.launch {
            resumeRepo.migrateLegacyOnce()
            val src = source() ?: return@launch
            val key = "ep:$episodeId"
            val startMs = if (resumeMs >= 0) resumeMs else resumeRepo.get(key)?.takeIf { !it.finished }?.positionMs ?: 0L
            src.resolveEpisodeUrl(episodeId, extension).onSuccess { url ->
                _state.value = PlayerUiState(
                    mediaType = MediaType.SERIES, primaryUrl = url, fallbackUrl = null, isReady = true,
                    resumePositionMs = startMs, mediaKey = key, currentName = title,
                    currentSeriesId = seriesId?.takeIf { it > 0 }
                )
                // Carica prossimo episodio
                if (seriesId != null && seriesId > 0) {
                    loadNextEpisode(src, seriesId, episodeId)
                }
            }
            .onFailure { _state.value = PlayerUiState(error = "Errore episodio: ${it.message}") }
        }
    }

    /** Carica i dati del prossimo episodio della serie. */
    private suspend fun loadNextEpisode(src: ChannelsSource, seriesId: Int, currentEpisodeId: String) {
        try {
            // A failed series lookup returns quietly and leaves nextEpisode as it was.
            val info = src.getSeriesInfo(seriesId).getOrNull() ?: return
            // Flatten: lista di (season, episode) ordinata
            val allEpisodes = mutableListOf<Pair<String, Episode>>()
            // Season keys are sorted by numeric value, so "10" comes after "9", and keys that are
            // not numbers go last.
            for (seasonKey in info.episodes.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }) {
                // Episodes are sorted by their parsed number, and missing or non-numeric numbers
                // go last; jsonPrimitive throws on a non-primitive JSON value, which the catch
                // below swallows.
                for (ep in info.episodes[seasonKey].orEmpty().sortedBy { it.episodeNum?.jsonPrimitive?.content?.trim()?.toIntOrNull() ?: Int.MAX_VALUE }) {
                    allEpisodes.add(seasonKey to ep)
                }
            }
            val currentIdx = allEpisodes.indexOfFirst { it.second.id == currentEpisodeId }
            // If the current episode is not found or is the last in the flattened order, any
            // earlier next-episode info is cleared.
            if (currentIdx < 0 || currentIdx >= allEpisodes.size - 1) {
                _state.value = _state.value.copy(nextEpisode = null)
                return
            }
            val (seasonNum, nextEp) = allEpisodes[currentIdx + 1]
            // A blank or missing container extension becomes an empty string.
            val nextExt = nextEp.containerExtension?.takeIf { it.isNotBlank() } ?: ""
            // Without a title, the label is built from the episode number, for example "Episodio
            // 3".
            val nextTitle = nextEp.title?.takeIf { it.isNotBlank() } ?: "Episodio ${nextEp.episodeNum?.jsonPrimitive?.content?.trim().orEmpty()}"
            _state.value = _state.value.copy(
                nextEpisode = NextEpisodeInfo(
                    episodeId = nextEp.id,
                    extension = nextExt,
                    title = nextTitle,
                    seasonLabel = seasonNum,
                    episodeNumLabel = nextEp.episodeNum?.jsonPrimitive?.content?.trim().orEmpty()
                )
            )
        } catch (_: Throwable) { /* best-effort: se fallisce, nextEpisode resta invariato */ }
    }

    fun saveResumePosition(positionMs: Long, durationMs: Long) {
        val mediaKey = _state.value.mediaKey
        // Only loadVod and loadEpisode set a mediaKey here, so a blank key means there is nothing
        // to save.
        if (mediaKey.isBlank()) return
        // limit = 2 keeps an id that contains ':' whole, so "ep:12:a" gives type "ep" and id
        // "12:a".
        val parts = mediaKey.split(":", limit = 2)
        if (parts.size != 2) return
        val type = parts[0]
        val id = parts[1]
        // With no title, the stored name falls back to the type prefix, such as "vod".
        val name = _state.value.currentName.takeIf { it.isNotBlank() } ?: type
        val seriesId = _state.value.currentSeriesId

        // GlobalScope + NonCancellable: la scrittura completa anche se il viewModelScope
        // e' gia' cancellato.
        @Suppress("OPT_IN_USAGE")
        GlobalScope.launch(Dispatchers.IO + NonCancellable) {
            // All values were read from the state before the launch, so later state changes cannot
            // alter what is written.
            resumeRepo.savePosition(mediaKey, type, id, positionMs, durationMs, name, seriesId = seriesId)
        }
    }

    private suspend fun source(): ChannelsSource? {
        cachedSource?.let { return it }
        // first() suspends until the preferences flow emits and takes only that one value.
        val c: Credentials? = prefs.credentialsFlow.first()
        if (c == null) {
            _state.value = _state.value.copy(error = "Sessione scaduta")
            return null
        }
        // The cache is set only when credentials exist, so a missing-credentials call is retried
        // on the next source() call.
        return ChannelsSourceFactory.create(c).also { cachedSource = it }
    }
}
