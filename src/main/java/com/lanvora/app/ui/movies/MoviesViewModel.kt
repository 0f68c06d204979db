/*
 * Drives the movie browsing screen. It reads the stored credentials once, builds a channel source
 * from them and loads VOD categories with two synthetic entries added in front. It then fetches
 * the streams for the selected category. Every result lands in one MoviesUiState flow. rawMovies
 * holds the fetched list, and movies holds what is left after favorites and search filtering;
 * applyFilters recomputes it whenever the query, the favorites or the raw list changes. fetchJob
 * keeps at most one fetch running, and a result is dropped unless its category is still the
 * selected one.
 */
package com.lanvora.app.ui.movies

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSource
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MoviesViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs = UserPrefs.get(application)
    private val _state = MutableStateFlow(MoviesUiState())
    val state: StateFlow<MoviesUiState> = _state.asStateFlow()

    private var source: ChannelsSource? = null
    private var fetchJob: Job? = null

    init {
        viewModelScope.launch {
            // first() takes only the current credentials value, so later credential changes do not
            // rebuild the source.
            val creds = prefs.credentialsFlow.first()
            if (creds == null) {
                _state.value = MoviesUiState(isLoading = false, error = "Non autenticato")
                return@launch
            }
            source = ChannelsSourceFactory.create(creds)
            loadCategories()
        }
        // Osserva preferiti film
        viewModelScope.launch {
            // Favorites may arrive before any movies are loaded. Re-filtering is only needed for
            // the favorites category, because no other category filters by favorites.
            prefs.favVodFlow.collect { favs ->
                _state.value = _state.value.copy(favorites = favs)
                // Ri-filtra se siamo in preferiti
                if (_state.value.selectedCategoryId == "__favorites__") {
                    applyFilters()
                }
            }
        }
    }

    fun toggleFavorite(streamId: Int) {
        viewModelScope.launch {
            prefs.toggleFavorite(UserPrefs.FavoriteKind.VOD, streamId)
        }
    }

    private suspend fun loadCategories() {
        // source stays null until init has built it, so a call before that, or without
        // credentials, does nothing.
        val src = source ?: return
        src.getVodCategories()
            .onSuccess { cats ->
                val recentCat = VodCategory("__recent__", "AGGIUNTI DI RECENTE")
                val favCat = VodCategory("__favorites__", "⭐ Preferiti")
                // The order is favorites, then recent, then the server categories; three server
                // categories give five entries.
                val withRecent = listOf(favCat, recentCat) + cats
                _state.value = _state.value.copy(
                    isLoading = false,
                    categories = withRecent,
                    selectedCategoryId = "__recent__",
                    error = null,
                )
                selectCategory("__recent__")
            }
            .onFailure { e ->
                _state.value = _state.value.copy(isLoading = false, error = "Impossibile caricare categorie film: ${e.message}")
            }
    }

    fun selectCategory(categoryId: String) {
        val src = source ?: return
        // Cancelling the previous job and recording categoryId before launching stops an older,
        // slower response from overwriting a newer selection. The selectedCategoryId checks below
        // cover a response that finishes before the cancellation takes effect.
        fetchJob?.cancel()
        _state.value = _state.value.copy(isLoading = true, selectedCategoryId = categoryId)

        fetchJob = viewModelScope.launch {
            val isRecent = categoryId == "__recent__"
            // The synthetic IDs fetch streams with no category filter. Recent is then narrowed by
            // sorting and favorites by applyFilters.
            val apiCatId = when (categoryId) {
                "__all__", "__recent__", "__favorites__" -> null
                else -> categoryId
            }
            src.getVodStreams(apiCatId)
                .onSuccess { movies ->
                    if (_state.value.selectedCategoryId == categoryId) {
                        // When several streams share a streamId, only the first one is kept.
                        val unique = movies.distinctBy { it.streamId }
                        val filtered = if (isRecent) {
                            // Example: added values "1700", null and "1600" sort as 1700, 1600,
                            // then null (counted as 0), and the list is cut to RECENT_LIMIT.
                            sortByAddedDesc(unique).take(MoviesUiState.RECENT_LIMIT)
                        } else unique

                        _state.value = _state.value.copy(
                            isLoading = false,
                            rawMovies = filtered,
                            error = null,
                        )
                        applyFilters()
                    }
                }
                .onFailure { e ->
                    if (_state.value.selectedCategoryId == categoryId) {
                        // Both lists are cleared, so movies from the previous category are not
                        // shown under the new one.
                        _state.value = _state.value.copy(
                            isLoading = false,
                            rawMovies = emptyList(),
                            movies = emptyList(),
                            error = "Errore caricamento film: ${e.message}",
                        )
                    }
                }
        }
    }

    private fun sortByAddedDesc(movies: List<VodStream>): List<VodStream> {
        // A null or non-numeric added value counts as 0 and sorts last. The sort is stable, so
        // ties keep the server order.
        return movies.sortedByDescending { it.added?.toLongOrNull() ?: 0L }
    }

    fun setSearch(q: String) {
        _state.value = _state.value.copy(searchQuery = q)
        // Searching filters rawMovies in memory and never fetches.
        applyFilters()
    }

    private fun applyFilters() {
        // The query is trimmed and lowercased, so "  Matrix " matches "The Matrix".
        val query = _state.value.searchQuery.trim().lowercase()
        var list = _state.value.rawMovies

        // 1. Filtro Preferiti
        if (_state.value.selectedCategoryId == "__favorites__") {
            list = list.filter { it.streamId in _state.value.favorites }
        }

        // 2. Filtro ricerca testo
        if (query.isNotBlank()) {
            list = list.filter { it.name.lowercase().contains(query) }
        }

        _state.value = _state.value.copy(movies = list)
    }

    fun refresh() {
        val src = source ?: return
        fetchJob?.cancel()
        _state.value = _state.value.copy(isLoading = true)
        // catId is captured before launching, so the result is checked against the category that
        // was selected when the refresh began.
        val catId = _state.value.selectedCategoryId

        fetchJob = viewModelScope.launch {
            // A category failure is ignored here and the streams are still fetched. The category
            // list is replaced, but the selection is left as it is.
            src.getVodCategories(forceRefresh = true).onSuccess { cats ->
                val recentCat = VodCategory("__recent__", "AGGIUNTI DI RECENTE")
                val favCat = VodCategory("__favorites__", "⭐ Preferiti")
                _state.value = _state.value.copy(categories = listOf(favCat, recentCat) + cats)
            }

            val isRecent = catId == "__recent__"
            val apiCatId = when (catId) {
                "__all__", "__recent__", "__favorites__" -> null
                else -> catId
            }
            src.getVodStreams(apiCatId, forceRefresh = true)
                .onSuccess { movies ->
                    if (_state.value.selectedCategoryId == catId) {
                        val unique = movies.distinctBy { it.streamId }
                        val filtered = if (isRecent) {
                            sortByAddedDesc(unique).take(MoviesUiState.RECENT_LIMIT)
                        } else unique

                        // Unlike selectCategory, a success here leaves error as it was, and a
                        // failure keeps the previous lists.
                        _state.value = _state.value.copy(isLoading = false, rawMovies = filtered)
                        applyFilters()
                    }
                }
                .onFailure { e ->
                    if (_state.value.selectedCategoryId == catId) {
                        _state.value = _state.value.copy(isLoading = false, error = "Errore: ${e.message}")
                    }
                }
        }
    }
}
