/*
 * Loads series categories and series lists for the stored credentials and exposes them as a single
 * state flow for the UI. At start it reads the credentials once, builds a source, puts two
 * synthetic categories (favorites and recent) in front and selects recent. Each category change or
 * refresh cancels the previous fetch job and stores the deduplicated result in rawSeries.
 * applyFilters then derives the visible series from rawSeries, the favorites set and the search
 * text. A second collector keeps favorites in state and filters again while the favorites category
 * is shown.
 */
package com.lanvora.app.ui.series

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * ViewModel per la sezione Serie TV.
 */
class SeriesViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPrefs.get(application)
    /**
     * Stays null until credentials are read; selectCategory and refresh silently do nothing before
     * then, and forever when no credentials exist.
     */
    private var source: ChannelsSource? = null
    private val _state = MutableStateFlow(SeriesUiState())
    val state: StateFlow<SeriesUiState> = _state.asStateFlow()

    /**
     * Holds the one active series fetch, so a new selection or refresh cancels the previous one.
     */
    private var fetchJob: Job? = null

    init {
        viewModelScope.launch {
            // first() takes only the current credentials; later credential changes do not rebuild
            // the source.
            val creds = prefs.credentialsFlow.first()
            if (creds == null) {
                _state.value = SeriesUiState(isLoading = false, error = "Non autenticato")
                return@launch
            }
            source = ChannelsSourceFactory.create(creds)
            loadCategories()
        }
        // Reattivo ai preferiti
        viewModelScope.launch {
            // collect never completes, so this coroutine runs for the whole life of
            // viewModelScope.
            prefs.favSeriesFlow.collect { favs ->
                _state.value = _state.value.copy(favorites = favs)
                // Ricalcola la lista filtrata se siamo nelle "Preferite"
                if (_state.value.selectedCategoryId == "__favorites__") applyFilters()
            }
        }
    }

    fun toggleFavorite(seriesId: Int) {
        // Only writes to prefs; the state update arrives through the favSeriesFlow collector in
        // init.
        viewModelScope.launch { prefs.toggleFavorite(UserPrefs.FavoriteKind.SERIES, seriesId) }
    }

    private suspend fun loadCategories() {
        val s = source ?: return
        s.getSeriesCategories().onSuccess { cats ->
            // Categorie sintetiche in cima: Preferite + Aggiunti di recente
            val favCat = com.lanvora.app.data.api.models.SeriesCategory("__favorites__", "⭐ Preferite")
            val recentCat = com.lanvora.app.data.api.models.SeriesCategory("__recent__", "AGGIUNTI DI RECENTE")
            // The synthetic ids are never sent to the backend; selectCategory maps them to a null
            // category.
            val synthesized = listOf(favCat, recentCat) + cats
            _state.value = _state.value.copy(
                isLoading = false,
                categories = synthesized,
                selectedCategoryId = "__recent__",
                error = null,
            )
            // Sets isLoading to true again and starts its own job, so loadCategories returns
            // before any series arrive.
            selectCategory("__recent__")
        }.onFailure { e ->
            _state.value = _state.value.copy(isLoading = false, error = "Impossibile caricare categorie serie: ${e.message}")
        }
    }

    fun selectCategory(categoryId: String) {
        val s = source ?: return
        fetchJob?.cancel()
        _state.value = _state.value.copy(isLoading = true, selectedCategoryId = categoryId)
        fetchJob = viewModelScope.launch {
            val isRecent = categoryId == "__recent__"
            // Per "Preferite" / "Tutte" / "Recenti" non passiamo categoryId al backend (= tutte);
            // poi filtriamo / ordiniamo client-side.
            val realCat = if (categoryId == "__favorites__" || categoryId == "__all__" || isRecent) null else categoryId
            s.getSeries(realCat).onSuccess { list ->
                if (_state.value.selectedCategoryId != categoryId) return@onSuccess
                // distinctBy keeps the first series for each seriesId.
                val deduped = list.distinctBy { it.seriesId }
                // Example: lastModified values "300", null, "abc", "500" sort as 500, 300, then
                // the two entries keyed 0; take keeps at most RECENT_LIMIT.
                val finalList = if (isRecent) sortByLastModifiedDesc(deduped).take(SeriesUiState.RECENT_LIMIT) else deduped
                _state.value = _state.value.copy(isLoading = false, rawSeries = finalList, error = null)
                applyFilters()
            }.onFailure { e ->
                if (_state.value.selectedCategoryId == categoryId) {
                    _state.value = _state.value.copy(
                        isLoading = false, series = emptyList(), rawSeries = emptyList(),
                        error = "Errore caricamento serie: ${e.message}",
                    )
                }
            }
        }
    }

    /** Ordina per `lastModified` desc (stringa numerica, 0 se assente o non valida). */
    private fun sortByLastModifiedDesc(series: List<com.lanvora.app.data.api.models.Series>): List<com.lanvora.app.data.api.models.Series> =
        series.sortedByDescending { it.lastModified?.toLongOrNull() ?: 0L }

    fun setSearch(q: String) {
        _state.value = _state.value.copy(searchQuery = q)
        applyFilters()
    }

    /**
     * Only writes series and leaves rawSeries untouched, so clearing the search restores the full
     * list. Example: the query "  Lost " becomes "lost" and matches "Lost Girl"; a blank query
     * skips the name filter.
     */
    private fun applyFilters() {
        val s = _state.value
        val q = s.searchQuery.trim().lowercase()
        var list = s.rawSeries
        if (s.selectedCategoryId == "__favorites__") {
            list = list.filter { s.favorites.contains(it.seriesId) }
        }
        if (q.isNotBlank()) list = list.filter { it.name.lowercase().contains(q) }
        _state.value = _state.value.copy(series = list)
    }

    /**
     * Reloads both categories and series for the current selection, bypassing the cache. A failure
     * to load categories is ignored, and the series are still fetched.
     */
    fun refresh() {
        val s = source ?: return
        fetchJob?.cancel()
        _state.value = _state.value.copy(isLoading = true)
        val current = _state.value.selectedCategoryId
        fetchJob = viewModelScope.launch {
            s.getSeriesCategories(forceRefresh = true).onSuccess { cats ->
                val favCat = com.lanvora.app.data.api.models.SeriesCategory("__favorites__", "⭐ Preferite")
                val recentCat = com.lanvora.app.data.api.models.SeriesCategory("__recent__", "AGGIUNTI DI RECENTE")
                // Replaces the category list but leaves selectedCategoryId unchanged.
                _state.value = _state.value.copy(categories = listOf(favCat, recentCat) + cats)
            }
            val isRecent = current == "__recent__"
            val realCat = if (current == "__favorites__" || current == "__all__" || isRecent) null else current
            s.getSeries(realCat, forceRefresh = true).onSuccess { list ->
                if (_state.value.selectedCategoryId != current) return@onSuccess
                val deduped = list.distinctBy { it.seriesId }
                val finalList = if (isRecent) sortByLastModifiedDesc(deduped).take(SeriesUiState.RECENT_LIMIT) else deduped
                _state.value = _state.value.copy(isLoading = false, rawSeries = finalList)
                applyFilters()
            }.onFailure { e ->
                if (_state.value.selectedCategoryId == current) {
                    // Unlike selectCategory, a failure here keeps the previous rawSeries and
                    // series visible.
                    _state.value = _state.value.copy(isLoading = false, error = "Errore: ${e.message}")
                }
            }
        }
    }
}
