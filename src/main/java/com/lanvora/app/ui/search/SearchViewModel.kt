/*
 * Searches a catalogue held in memory. On creation it loads live channels, movies and series once
 * from a source built from the stored credentials, removing duplicate ids. Each search call
 * records the query and cancels any pending search. It then waits briefly, filters names
 * case-insensitively off the main thread, and publishes the results only if that query is still
 * the current one.
 */
package com.lanvora.app.ui.search

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SearchViewModel(app: Application) : AndroidViewModel(app) {

    private val prefs = UserPrefs.get(app)

    val state = MutableStateFlow(SearchUiState())

    // Snapshot des données pour la recherche (chargé une fois)
    private var allLive: List<LiveStream> = emptyList()
    private var allMovies: List<VodStream> = emptyList()
    private var allSeries: List<Series> = emptyList()

    init {
        // Charger le catalogue une fois pour pouvoir filtrer localement.
        viewModelScope.launch {
            // With no stored credentials the catalogue lists stay empty, so every later search
            // returns no matches.
            val cred = prefs.credentialsFlow.first() ?: return@launch
            val src = ChannelsSourceFactory.create(cred)
            // A failed fetch becomes an empty list through getOrNull and orEmpty, so one failing
            // category still leaves the others loaded.
            allLive = src.getChannels(null).getOrNull().orEmpty()
                .distinctBy { it.streamId }
            allMovies = src.getVodStreams(null).getOrNull().orEmpty()
                .distinctBy { it.streamId }
            allSeries = src.getSeries(null).getOrNull().orEmpty()
                .distinctBy { it.seriesId }
        }
    }

    private var searchJob: Job? = null

    /**
     * A search made before the initial load finishes filters whatever lists are present at that
     * moment, possibly still empty ones.
     */
    fun search(q: String) {
        state.value = state.value.copy(query = q)
        searchJob?.cancel()
        // Blank queries and queries under two characters, such as "a" or "  ", clear all results
        // but keep the typed text.
        if (q.isBlank() || q.length < 2) {
            state.value = SearchUiState(query = q)
            return
        }
        // Debounce + filtrage hors du thread UI.
        searchJob = viewModelScope.launch {
            // Typing again within 150 ms cancels this job during the delay, so only the last query
            // in a burst gets filtered.
            delay(150)
            val (live, movies, series) = withContext(Dispatchers.Default) {
                // Results are capped per category: at most 20 live channels, 40 movies and 40
                // series, in catalogue order.
                Triple(
                    allLive.filter { it.name.contains(q, ignoreCase = true) }.take(20),
                    allMovies.filter { it.name.contains(q, ignoreCase = true) }.take(40),
                    allSeries.filter { it.name.contains(q, ignoreCase = true) }.take(40)
                )
            }
            // Anti-race : ne mettre à jour que si la query n'a pas changé entretemps.
            if (state.value.query == q) {
                state.value = SearchUiState(query = q, live = live, movies = movies, series = series)
            }
        }
    }
}
