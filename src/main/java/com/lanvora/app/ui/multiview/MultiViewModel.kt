/*
 * Drives a two-phase multi-channel screen through one immutable state snapshot in a StateFlow. On
 * creation it reads credentials and preferences, builds a channel source, filters categories and
 * channels (dropping adult ones when a parental PIN is set) and publishes a PICKING state that
 * restores saved selections. startPlaying checks there are at least two channels, saves them and
 * builds one player per resolvable channel in a cancellable job, with sound on the first cell.
 * setActive moves the audio between cells. backToPicker, releaseAll and onCleared all go through
 * releasePlayers, which cancels a pending start before stopping the built players.
 */
package com.lanvora.app.ui.multiview

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.exoplayer.ExoPlayer
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import com.lanvora.app.player.FastZapPlayer
import com.lanvora.app.util.Bouquet
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Gestisce le due fasi:
 *  - PICKING: niente player attivo, lista categorie/canali + selezione (fino a 4)
 *  - PLAYING: N ExoPlayer, audio solo sulla cella attiva
 */
class MultiViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = UserPrefs.get(app)
    /**
     * Stays null until the init coroutine has built it, so any method that needs it does nothing
     * when called earlier.
     */
    private var source: ChannelsSource? = null
    private val context: Application = app
    /**
     * Holds the running start so that a later start or a release can cancel it.
     */
    private var playJob: Job? = null

    private val _state = MutableStateFlow(MultiViewState(isLoading = true))
    val state: StateFlow<MultiViewState> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            val creds = prefs.credentialsFlow.first()
            if (creds == null) {
                _state.value = MultiViewState(isLoading = false, error = "Non autenticato")
                return@launch
            }
            source = ChannelsSourceFactory.create(creds)
            val src = source ?: return@launch

            // Categorie + canali iniziali
            val cats = src.getCategories().getOrElse { emptyList() }
            val parentalPin = prefs.parentalPinFlow.first()
            val parentalActive = !parentalPin.isNullOrBlank()
            val catOrder = prefs.categoryOrderFlow.first()
            val catHidden = prefs.categoryHiddenFlow.first()
            var categories = Bouquet.apply(cats, catOrder, catHidden)
            // Only the category list shown to the user is filtered here; the channel filter below
            // works separately.
            if (parentalActive) categories = categories.filter { !Bouquet.isAdultName(it.categoryName) }
            val channels = src.getChannels(null).getOrElse { emptyList() }
            // Adult ids are taken from the unfiltered list, so an adult category that the order or
            // hidden settings already removed still has its channels excluded.
            val hiddenCatIds = if (parentalActive)
                cats.filter { Bouquet.isAdultName(it.categoryName) }.map { it.categoryId }.toSet()
            else emptySet()
            // Channels without a category are always kept.
            val allCh = channels.filter { it.categoryId == null || it.categoryId !in hiddenCatIds }

            // Saved ids that are no longer visible are dropped and the rest keep their order, e.g.
            // saved [5, 9] with only 5 visible gives [5].
            val saved = prefs.multiviewChannelsFlow.first().filter { id -> allCh.any { it.streamId == id } }

            _state.value = MultiViewState(
                phase = MultiViewState.Phase.PICKING,
                isLoading = false,
                categories = categories,
                selectedCategoryId = "__all__",
                channelsForCategory = allCh,
                allChannels = allCh,
                selectedIds = saved
            )
        }
    }

    fun selectCategory(categoryId: String) {
        // Selecting the current category again is ignored, which also avoids a needless fetch.
        if (_state.value.selectedCategoryId == categoryId) return
        _state.value = _state.value.copy(selectedCategoryId = categoryId, isLoading = true)
        viewModelScope.launch {
            val src = source ?: return@launch
            val channels = if (categoryId == "__all__") {
                _state.value.allChannels
            } else {
                src.getChannels(categoryId).getOrElse { emptyList() }
            }
            // A list asked for by an earlier selection is dropped when it arrives late.
            if (_state.value.selectedCategoryId != categoryId) return@launch
            // The search text is reset because it applied to the previous list.
            _state.value = _state.value.copy(channelsForCategory = channels, isLoading = false, searchQuery = "")
        }
    }

    fun setSearch(q: String) {
        _state.value = _state.value.copy(searchQuery = q)
    }

    /** Aggiunge/rimuove un canale dalla selezione (max 4). */
    fun toggleChannel(streamId: Int) {
        val current = _state.value.selectedIds
        // Removal always works, but adding stops at four: with [1,2,3,4], toggling 5 changes
        // nothing, while toggling 2 gives [1,3,4].
        val next = when {
            streamId in current -> current - streamId
            current.size < 4 -> current + streamId
            else -> current  // già 4 selezionati, ignora
        }
        _state.value = _state.value.copy(selectedIds = next)
    }

    fun clearSelection() {
        _state.value = _state.value.copy(selectedIds = emptyList())
    }

    /** Avvia il multiview con i canali selezionati. */
    fun startPlaying() {
        val sel = _state.value.selectedIds
        // The error is reported without leaving the PICKING phase.
        if (sel.size < 2) {
            _state.value = _state.value.copy(error = "Scegli almeno 2 canali")
            return
        }
        // The save runs in its own coroutine, so cancelling playJob does not cancel it.
        viewModelScope.launch { prefs.saveMultiviewChannels(sel) }
        _state.value = _state.value.copy(
            phase = MultiViewState.Phase.PLAYING,
            isLoading = true,
            cells = emptyList(),
            error = null
        )

        playJob?.cancel()
        playJob = viewModelScope.launch {
            val src = source ?: return@launch
            // Ids not found in allChannels are skipped, and channels whose URL fails to resolve
            // are skipped below, so there can be fewer cells than selected ids.
            val channels = sel.mapNotNull { id ->
                _state.value.allChannels.firstOrNull { it.streamId == id }
            }

            val builtPlayers = mutableListOf<ExoPlayer>()
            val cells = mutableListOf<MultiViewCell>()
            try {
                channels.forEachIndexed { i, ch ->
                    val url = src.resolveLiveUrl(ch.streamId).getOrNull()?.first ?: return@forEachIndexed
                    // Audio solo sulla cella 0 di default.
                    val isPrimary = i == 0
                    // Any player built while the job is being cancelled is released by the catch
                    // below.
                    val player = FastZapPlayer.build(context, isPrimary)
                    player.setMediaItem(FastZapPlayer.createTsMediaItem(url))
                    player.prepare()
                    player.playWhenReady = true
                    builtPlayers.add(player)
                    cells.add(MultiViewCell(channelName = ch.name, streamId = ch.streamId, player = player))
                }
                // Di default il primo ha l'audio
                cells.forEachIndexed { i, cell -> cell.player.volume = if (i == 0) 1f else 0f }
                _state.value = _state.value.copy(cells = cells, isLoading = false, activeCell = 0)
            } catch (t: Throwable) {
                // On any failure or cancellation the players built so far are stopped and
                // released, and errors from each release are swallowed. The throwable is rethrown
                // so that cancellation still propagates, and the cells are never published.
                builtPlayers.forEach { runCatching { it.stop(); it.release() } }
                throw t
            }
        }
    }

    /** Torna alla fase di selezione (preservando la scelta dei canali). */
    fun backToPicker() {
        releasePlayers()
        _state.value = _state.value.copy(
            phase = MultiViewState.Phase.PICKING,
            cells = emptyList(),
            isLoading = false,
            error = null
        )
    }

    fun setActive(index: Int) {
        val s = _state.value
        // An index out of range, or one that is already active, is ignored.
        if (index !in s.cells.indices || s.activeCell == index) return
        s.cells.forEachIndexed { i, cell -> cell.player.volume = if (i == index) 1f else 0f }
        _state.value = s.copy(activeCell = index)
    }

    private fun releasePlayers() {
        // A start still resolving its URLs is cancelled too: its catch releases what it built.
        playJob?.cancel()
        val cells = _state.value.cells
        if (cells.isEmpty()) return
        // The state is cleared before the players are released, so observers stop receiving cells
        // whose players are being released.
        _state.value = _state.value.copy(cells = emptyList())
        cells.forEach { runCatching { it.player.stop(); it.player.release() } }
    }

    /**
     * Unlike backToPicker, this leaves the phase and error unchanged.
     */
    fun releaseAll() {
        releasePlayers()
        _state.value = _state.value.copy(cells = emptyList())
    }

    override fun onCleared() {
        // Ensures no player outlives the view model.
        releasePlayers()
        super.onCleared()
    }
}
