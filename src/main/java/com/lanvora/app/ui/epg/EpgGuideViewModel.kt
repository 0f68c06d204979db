package com.lanvora.app.ui.epg

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore

/**
 * EPG Guide Griglia — carica tutti i canali in streaming + EPG progressivo.
 *
 * Strategia:
 * - Al bootstrap: carica TUTTI i canali in memoria
 * - Espone una finestra di canali visibili (default 20) sullo schermo TV
 * - Quando l'utente scrolla, il [ensureEpgAround] triggera fetch di EPG per
 *   i canali circostanti (4 prima e 16 dopo il primo visibile), in batch di 6 paralleli
 * - Cache EPG indefinita in memoria per la durata del ViewModel (= sessione app)
 */
class EpgGuideViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = UserPrefs.get(app)
    private val _state = MutableStateFlow(EpgGuideState())
    val state: StateFlow<EpgGuideState> = _state.asStateFlow()

    private var source: ChannelsSource? = null

    private val inFlightIds = Collections.synchronizedSet(mutableSetOf<Int>())

    init {
        viewModelScope.launch {
            val creds = prefs.credentialsFlow.first()
            if (creds == null) {
                _state.value = _state.value.copy(isLoading = false, error = "Non autenticato")
                return@launch
            }
            source = ChannelsSourceFactory.create(creds)
            loadAll()
        }
    }

    private suspend fun loadAll() {
        val s = source ?: return
        // Usa l'ultima categoria navigata in Live se non era un virtuale
        val last = prefs.lastCategoryFlow.first()
        // Virtual categories become null, which requests channels without a category filter.
        val catId = last.takeIf { it != "__all__" && it != "__favorites__" }

        s.getChannels(catId).onSuccess { list ->
            val deduped = list.distinctBy { it.streamId }
            _state.value = _state.value.copy(
                isLoading = false,
                channels = deduped,
                selectedChannelId = deduped.firstOrNull()?.streamId,
            )
            // Carica EPG per i primi N canali subito
            loadEpgFor(deduped.take(FIRST_BLOCK))
        }.onFailure { e ->
            _state.value = _state.value.copy(isLoading = false, error = "Impossibile caricare canali: ${e.message}")
        }
    }

    /** Chiamato dalla UI quando l'indice del primo visibile cambia. Triggera EPG ahead. */
    fun ensureEpgAround(firstVisibleIndex: Int) {
        val channels = _state.value.channels
        if (channels.isEmpty()) return

        // For example, with firstVisibleIndex 10 and 100 channels this covers indices 6 to 25,
        // which is 20 channels. The range is clamped at both ends of the list.
        val from = (firstVisibleIndex - 4).coerceAtLeast(0)
        val to = (firstVisibleIndex + WINDOW).coerceAtMost(channels.size)
        // The range is empty when firstVisibleIndex is at or past the end of the list.
        if (from >= to) return

        val needed = channels.subList(from, to).filter {
            !_state.value.epgByChannel.containsKey(it.streamId) && it.streamId !in inFlightIds
        }
        if (needed.isEmpty()) return

        viewModelScope.launch { loadEpgFor(needed) }
    }

    private suspend fun loadEpgFor(channels: List<LiveStream>) {
        val s = source ?: return
        if (channels.isEmpty()) return

        // Marking the IDs before the launch work runs lets repeated scroll calls skip channels
        // that are already being fetched. The finally block clears them even on failure, so those
        // channels can be requested again.
        channels.forEach { inFlightIds.add(it.streamId) }
        try {
            withContext(Dispatchers.IO) {
                // Each call creates its own semaphore, so the limit of 6 applies per batch, not
                // across concurrent batches.
                val sem = Semaphore(6)
                val results = channels.map { ch ->
                    async {
                        sem.acquire()
                        try {
                            ch.streamId to s.getShortEpg(ch.streamId, limit = 10).getOrNull()
                        } finally {
                            sem.release()
                        }
                    }
                }.awaitAll()

                // Channels whose fetch failed are left out, so a later ensureEpgAround call
                // retries them.
                val toAdd = results.mapNotNull { (id, list) ->
                    if (list != null) id to list else null
                }
                // The update is atomic, so batches that finish at the same time merge their
                // results without losing each other's entries.
                _state.update { st ->
                    st.copy(epgByChannel = st.epgByChannel + toAdd)
                }
            }
        } finally {
            channels.forEach { inFlightIds.remove(it.streamId) }
        }
    }

    fun selectProgram(program: EpgProgram) {
        _state.value = _state.value.copy(
            selectedChannelId = program.streamId,
            selectedProgram = program,
        )
    }

    fun selectChannel(streamId: Int) {
        _state.value = _state.value.copy(selectedChannelId = streamId)
    }

    /** Sposta la timeline di N ore (positivo = futuro). */
    fun shiftTime(hours: Int) {
        _state.value = _state.value.copy(
            timelineStart = _state.value.timelineStart + hours * 3600,
        )
    }

    /** Reset a "now". */
    fun resetTime() {
        val now = System.currentTimeMillis() / 1000
        // This goes back one hour and floors to a half-hour boundary, in epoch seconds. For
        // example, now = 10000 gives 6400 / 1800 * 1800 = 5400.
        val rounded = (now - 3600) / 1800 * 1800
        _state.value = _state.value.copy(timelineStart = rounded)
    }

    private companion object {
        const val FIRST_BLOCK = 20
        const val WINDOW = 16
    }
}
