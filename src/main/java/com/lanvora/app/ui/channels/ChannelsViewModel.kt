/*
 * Loads live-TV categories and channel lists from a ChannelsSource built from the stored
 * credentials, and exposes everything as one ChannelsUiState flow. At startup the credentials are
 * read once, the source is created, a Stalker token is checked, and then categories are ordered
 * through Bouquet and the last visited category is reselected. A selection may first go through
 * the parental PIN. The channels are then fetched, made unique, filtered by the search text and
 * focused, and programme data is loaded for the first 40. Many coroutines write _state, so late
 * results are dropped by comparing the selected or focused id with the id that started the
 * request.
 */
package com.lanvora.app.ui.channels

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import com.lanvora.app.data.repository.StalkerChannelsSource
import com.lanvora.app.player.SharedLivePlayer
import com.lanvora.app.util.Bouquet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

class ChannelsViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = UserPrefs.get(application)
    /**
     * Stays null until the init coroutine builds it, and every entry point returns early while it
     * is null.
     */
    private var source: ChannelsSource? = null
    private val _state = MutableStateFlow(ChannelsUiState())
    val state: StateFlow<ChannelsUiState> = _state.asStateFlow()
    /**
     * Only one focus resolution runs at a time, because setFocusedChannel cancels the previous job
     * before starting a new one.
     */
    private var focusJob: Job? = null
    /**
     * Each new batch cancels the one still running, but entries already merged into epgByChannel
     * by earlier batches stay.
     */
    private var epgBatchJob: Job? = null

    init {
        // Sincronizza i preferiti nella UI automaticamente
        prefs.favLiveFlow.onEach { favSet ->
            _state.value = _state.value.copy(favorites = favSet)
            // Se siamo nella vista preferiti, ricordiamoci di aggiornare il filtro
            if (_state.value.selectedCategoryId == "__favorites__") {
                // In the favorites view this only narrows the list already shown, so a channel
                // that was just added appears only after the next load of that view.
                _state.value = _state.value.copy(rawChannels = _state.value.rawChannels.filter { it.streamId in favSet })
                applyFilters()
            }
        }.launchIn(viewModelScope)

        viewModelScope.launch {
            // first() takes the credentials once, so a later change to them does not rebuild the
            // source.
            val creds = prefs.credentialsFlow.first()
            if (creds == null) {
                _state.value = ChannelsUiState(isLoading = false, error = "Non autenticato")
                return@launch
            }
            source = ChannelsSourceFactory.create(creds)
            // Stalker: valida/ottieni subito il token
            (source as? StalkerChannelsSource)?.let { stalker ->
                stalker.ensureAuthenticated()
                    .onSuccess { fresh ->
                        if (fresh != creds.token) prefs.updateStalkerToken(fresh)
                    }
                    .onFailure { e ->
                        _state.value = ChannelsUiState(
                            isLoading = false,
                            error = "MAC non autorizzato: ${e.message}"
                        )
                        // This exits the whole coroutine, so loadCategories never runs. The state
                        // is replaced by a fresh ChannelsUiState, which also resets the favorites
                        // collected so far.
                        return@launch
                    }
            }
            loadCategories()
        }
    }

    private suspend fun loadCategories() {
        // Without a source there is nothing to load and the state is left as it is.
        val s = source ?: return
        s.getCategories()
            .onSuccess { cats ->
                val order  = prefs.categoryOrderFlow.first()
                val hidden = prefs.categoryHiddenFlow.first()
                // The raw categories are passed with the saved order and hidden settings through
                // Bouquet.apply, and only its result is shown or searched by id below.
                val sortedCats = Bouquet.apply(cats, order, hidden)

                // Leggiamo l'ultima categoria visitata per non farvi perdere il punto
                val lastCat = prefs.lastCategoryFlow.first()
                // For example, a saved "__favorites__" or "__all__" is always kept. A saved "12"
                // is kept only if category 12 survived Bouquet.apply; otherwise the first sorted
                // category is used, or "__all__" when the list is empty.
                val initialCategory =
                    if (lastCat != null &&
                        (lastCat == "__all__" || lastCat == "__favorites__" || sortedCats.any { it.categoryId == lastCat })
                    ) {
                        lastCat
                    } else {
                        sortedCats.firstOrNull()?.categoryId ?: "__all__"
                    }

                // The categories must be in the state before selectCategory runs, because
                // isAdultCategory looks the id up in that list.
                _state.value = _state.value.copy(
                    categories = sortedCats,
                    selectedCategoryId = initialCategory,
                    isLoading = false,
                    error = null
                )

                // Carica immediatamente i canali della categoria salvata
                selectCategory(initialCategory)
            }
            .onFailure { e ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Impossibile caricare categorie: ${e.message}"
                )
            }
    }

    fun selectCategory(categoryId: String) {
        if (source == null) return
        // An adult category opens directly when no PIN is set; otherwise it is parked in
        // pendingCategoryId until the PIN is submitted or cancelled.
        if (isAdultCategory(categoryId)) {
            viewModelScope.launch {
                val pin = prefs.parentalPinFlow.first()
                if (pin.isNullOrBlank()) {
                    doSelectCategory(categoryId)
                } else {
                    _state.value = _state.value.copy(
                        requiresParentalPin = true,
                        pendingCategoryId = categoryId
                    )
                }
            }
        } else {
            doSelectCategory(categoryId)
        }
    }

    fun submitParentalPin(pin: String) {
        viewModelScope.launch {
            val saved = prefs.parentalPinFlow.first().orEmpty()
            // A wrong PIN only sets an error and leaves requiresParentalPin and pendingCategoryId
            // in place, so the user can try again.
            if (pin == saved) {
                val pendingId = _state.value.pendingCategoryId
                // The pending request is cleared before loading, so the dialog closes even though
                // the load itself is asynchronous.
                _state.value = _state.value.copy(requiresParentalPin = false, pendingCategoryId = null)
                pendingId?.let { doSelectCategory(it) }
            } else {
                _state.value = _state.value.copy(error = "PIN Parental errato")
            }
        }
    }

    fun cancelParentalPin() {
        // Cancelling leaves the previously selected category and its channels untouched.
        _state.value = _state.value.copy(requiresParentalPin = false, pendingCategoryId = null)
    }

    private fun doSelectCategory(categoryId: String) {
        // The id is set synchronously here, and this is the value every stale-result check below
        // compares against.
        _state.value = _state.value.copy(selectedCategoryId = categoryId, isLoading = true)
        viewModelScope.launch {
            // Memorizza l'ultima categoria selezionata
            prefs.saveLastCategory(categoryId)
            
            if (categoryId == "__favorites__") {
                val s = source ?: return@launch
                // Favorites are built from the unfiltered list, filtered by the favorites set as
                // it is when the result arrives.
                s.getChannels(null)
                    .onSuccess { all ->
                        // A list asked for by an earlier selection is dropped when it arrives late.
                        if (_state.value.selectedCategoryId != categoryId) return@onSuccess
                        val favs = _state.value.favorites
                        showChannels(all.filter { it.streamId in favs })
                    }
                    .onFailure { e ->
                        if (_state.value.selectedCategoryId != categoryId) return@onFailure
                        _state.value = _state.value.copy(isLoading = false, error = "Errore caricamento preferiti: ${e.message}", rawChannels = emptyList(), channels = emptyList())
                    }
            } else {
                val s = source ?: return@launch
                // "__all__" maps to no category filter on the source.
                val catFilter = if (categoryId == "__all__") null else categoryId
                s.getChannels(catFilter)
                    .onSuccess { list ->
                        if (_state.value.selectedCategoryId == categoryId) showChannels(list)
                    }
                    .onFailure { e ->
                        if (_state.value.selectedCategoryId != categoryId) return@onFailure
                        // Both lists are emptied, so the old category's channels do not stay
                        // visible under the new selection.
                        _state.value = _state.value.copy(isLoading = false, error = "Errore caricamento canali: ${e.message}", rawChannels = emptyList(), channels = emptyList())
                    }
            }
        }
    }

    /** Applica la lista senza duplicati + foca/precarica SUBITO il primo canale,
     *  poi carica il programma in background. */
    private fun showChannels(list: List<LiveStream>) {
        // distinctBy keeps the first channel with each streamId.
        val dedup = list.distinctBy { it.streamId }
        val cur = _state.value
        // For example, if channel 101 is focused and is in the new list, it stays focused and
        // keepUrl is true. If it is not in the list, focus moves to the first channel, say 5, and
        // its URL and programme are cleared.
        val nextFocus = cur.focusedChannelId
            ?.takeIf { id -> dedup.any { it.streamId == id } }
            ?: dedup.firstOrNull()?.streamId
        val keepUrl = nextFocus != null && nextFocus == cur.focusedChannelId
        _state.value = cur.copy(
            isLoading = false, error = null,
            rawChannels = dedup,
            focusedChannelId = nextFocus,
            focusedChannelUrl = if (keepUrl) cur.focusedChannelUrl else null,
            focusedChannelEpg = if (keepUrl) cur.focusedChannelEpg else emptyList()
        )
        applyFilters()
        // A focus that changed needs its URL and programme resolved. A kept focus reuses the
        // values already in the state.
        if (nextFocus != null && !keepUrl) setFocusedChannel(nextFocus)
        // Carica il programma in background, non blocca nulla
        loadEpgForVisibleChannels(dedup.take(40))
    }

    /** Carica il programma dei canali visibili con concorrenza limitata. */
    private fun loadEpgForVisibleChannels(channels: List<LiveStream>) {
        val s = source ?: return
        // showChannels passes at most its first 40 channels here.
        epgBatchJob?.cancel()
        epgBatchJob = viewModelScope.launch {
            // At most six getShortEpg calls run at once.
            val limit = Semaphore(6)
            // The current time in seconds is what isLive is given to find the running event.
            val now = System.currentTimeMillis() / 1000
            val map = withContext(Dispatchers.IO) {
                channels.map { ch ->
                    async {
                        limit.withPermit {
                            // A failed request becomes an empty list, so that channel is simply
                            // left out of the map.
                            val events = s.getShortEpg(ch.streamId, 2).getOrDefault(emptyList())
                            // The event airing now is preferred; otherwise the first returned
                            // event is used.
                            ch.streamId to (events.firstOrNull { it.isLive(now) } ?: events.firstOrNull())
                        }
                    }
                }.awaitAll().mapNotNull { (id, ev) -> ev?.let { id to it } }.toMap()
            }
            // update() merges atomically, and new entries overwrite old ones for the same ids.
            _state.update { it.copy(epgByChannel = it.epgByChannel + map) }
        }
    }

    fun setSearch(query: String) {
        _state.value = _state.value.copy(searchQuery = query)
        applyFilters()
    }

    fun setFocusedChannel(streamId: Int) {
        // Refocusing a channel whose URL is already resolved does nothing.
        if (_state.value.focusedChannelId == streamId && _state.value.focusedChannelUrl != null) return
        _state.value = _state.value.copy(focusedChannelId = streamId, focusedChannelUrl = null, focusedChannelEpg = emptyList())
        focusJob?.cancel()
        focusJob = viewModelScope.launch {
            val s = source ?: return@launch
            // Local sources resolve at once. Other sources wait 250 ms first, so a focus that
            // moves on within that time cancels this job before it calls resolveLiveUrl.
            if (s.resolvesLocally) {
                s.resolveLiveUrl(streamId).onSuccess { (url, _) ->
                    if (_state.value.focusedChannelId == streamId) _state.value = _state.value.copy(focusedChannelUrl = url)
                }
            }
            delay(250)
            if (!s.resolvesLocally) {
                s.resolveLiveUrl(streamId).onSuccess { (url, _) ->
                    if (_state.value.focusedChannelId == streamId) _state.value = _state.value.copy(focusedChannelUrl = url)
                }
            }
            // The programme for the focused channel is fetched after the delay for both kinds of
            // source, and it is applied only if the focus has not moved.
            s.getShortEpg(streamId, 6).onSuccess { events ->
                if (_state.value.focusedChannelId == streamId) _state.value = _state.value.copy(focusedChannelEpg = events)
            }
        }
    }

    /**
     * Se il canale in onda è nella lista corrente e non ha il focus,
     * riporta il focus su di esso.
     */
    fun syncFocusToLivePlayer(): Boolean {
        val liveStreamId = SharedLivePlayer.currentStreamId
        // A streamId of zero or less is treated as no channel playing.
        if (liveStreamId <= 0) return false
        if (_state.value.focusedChannelId == liveStreamId) return false
        // Only the search-filtered list counts, so a playing channel hidden by the search is not
        // focused.
        if (_state.value.channels.none { it.streamId == liveStreamId }) return false
        setFocusedChannel(liveStreamId)
        // True means focus was moved to the playing channel.
        return true
    }

    fun toggleFavorite(streamId: Int) {
        // The favorites in the state update through the favLiveFlow collector in init, not here.
        viewModelScope.launch { prefs.toggleFavorite(UserPrefs.FavoriteKind.LIVE, streamId) }
    }

    fun refresh() {
        val s = source ?: return
        _state.value = _state.value.copy(isLoading = true)
        viewModelScope.launch {
            // The category list is replaced, but the current selection is not checked against it.
            s.getCategories(true).onSuccess { cats -> 
                val current = _state.value
                val order  = prefs.categoryOrderFlow.first()
                val hidden = prefs.categoryHiddenFlow.first()
                _state.value = current.copy(categories = Bouquet.apply(cats, order, hidden))
            }
            val selectedId = _state.value.selectedCategoryId
            // Both "__all__" and "__favorites__" fetch the unfiltered list.
            val catId = selectedId?.takeIf { it != "__all__" && it != "__favorites__" }
            s.getChannels(catId, true)
                .onSuccess { list -> 
                    // A category chosen while refreshing keeps its own list.
                    if (_state.value.selectedCategoryId != selectedId) return@onSuccess
                    val finalChannels = if (selectedId == "__favorites__") {
                        list.filter { _state.value.favorites.contains(it.streamId) }
                    } else {
                        list
                    }
                    // Unlike showChannels, this leaves the focus and the programme data as they
                    // are.
                    _state.value = _state.value.copy(isLoading = false, rawChannels = finalChannels.distinctBy { it.streamId })
                    applyFilters()
                }
                .onFailure { e ->
                    _state.value = _state.value.copy(isLoading = false, error = "Errore: ${e.message}")
                }
        }
    }

    private fun applyFilters() {
        // For example, "  Rai " becomes "rai" and matches a channel named "RAI 1"; a blank query
        // keeps every channel.
        val query = _state.value.searchQuery.trim().lowercase()

        val filtered = _state.value.rawChannels.filter { chan ->
            query.isBlank() || chan.name.lowercase().contains(query)
        }

        _state.value = _state.value.copy(channels = filtered)
    }

    private fun isAdultCategory(categoryId: String): Boolean {
        // An id missing from the categories, including "__all__" and "__favorites__", is never
        // treated as adult.
        val cat = _state.value.categories.find { it.categoryId == categoryId } ?: return false
        val name = cat.categoryName.lowercase()
        // This is a substring match on the lowercased name, so "Canali Adulti 18+" matches.
        return listOf("adulti", "adult", "xxx", "18+", "porn", "erotic").any { name.contains(it) }
    }
}
