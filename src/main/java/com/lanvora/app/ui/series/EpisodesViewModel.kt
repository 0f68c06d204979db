/*
 * Loads one series' seasons and episodes and merges them with watch progress into a single
 * observable UI state. load reads the credentials, runs the one-time legacy migration, takes a
 * snapshot of resume positions, finished keys and progress, then requests the series info. On
 * success it builds a fresh state and starts collectors that keep the progress fields current. A
 * repeated load for the same id is ignored, while a failed fetch clears that guard so the id can
 * be retried.
 */
package com.lanvora.app.ui.series

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class EpisodesViewModel(application: Application) : AndroidViewModel(application) {

    private val prefs      = UserPrefs.get(application)
    private val resumeRepo = ResumeRepository.get(application)

    private val _state = MutableStateFlow(EpisodesUiState())
    val state: StateFlow<EpisodesUiState> = _state.asStateFlow()

    /**
     * -1 means nothing is loaded yet; it is set before the coroutine runs, so a second call with
     * the same id while the first is still fetching returns at once.
     */
    private var loadedSeriesId = -1
    /**
     * Keeps the three collectors to one launch per view model, even when several series are loaded
     * in turn.
     */
    private var watchObserverStarted = false

    /**
     * Each collector copies its latest value into its own field of the current state, so the
     * updates do not overwrite one another or the series data.
     */
    private fun observeWatchData() {
        if (watchObserverStarted) return
        watchObserverStarted = true

        viewModelScope.launch {
            resumeRepo.resumePositionsFlow()
                .collect { positions ->
                    _state.value = _state.value.copy(resumeByKey = positions)
                }
        }
        viewModelScope.launch {
            resumeRepo.finishedKeysFlow()
                .collect { keys ->
                    _state.value = _state.value.copy(finishedKeys = keys)
                }
        }
        viewModelScope.launch {
            resumeRepo.resumeProgressFlow()
                .collect { progresses ->
                    _state.value = _state.value.copy(progressByKey = progresses)
                }
        }
    }

    fun load(seriesId: Int) {
        if (loadedSeriesId == seriesId) return
        loadedSeriesId = seriesId
        viewModelScope.launch {
            val creds = prefs.credentialsFlow.first()
            if (creds == null) {
                // loadedSeriesId stays set here, so calling load again with the same id does
                // nothing.
                _state.value = EpisodesUiState(isLoading = false, error = "Non autenticato")
                return@launch
            }
            val source = ChannelsSourceFactory.create(creds)

            // Garantisce che la migrazione legacy sia eseguita prima di leggere i dati
            resumeRepo.migrateLegacyOnce()

            // These snapshots let the first successful state show progress before any collector
            // emits.
            val resumePos       = resumeRepo.resumePositionsFlow().first()
            val finishedKeys    = resumeRepo.finishedKeysFlow().first()
            val resumeProgresses = resumeRepo.resumeProgressFlow().first()

            source.getSeriesInfo(seriesId)
                .onSuccess { result ->
                    val firstSeason = result.episodes.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE }.firstOrNull()
                    _state.value = EpisodesUiState(
                        isLoading         = false,
                        info              = result.info,
                        seasons           = result.episodes.keys.sortedBy { it.toIntOrNull() ?: Int.MAX_VALUE },
                        selectedSeason    = firstSeason,
                        episodesBySeason  = result.episodes.mapValues { (_, v) -> v.distinctBy { it.id } },
                        resumeByKey       = resumePos,
                        finishedKeys      = finishedKeys,
                        progressByKey     = resumeProgresses
                    )
                    // Reached only on success, so a failed load never starts the collectors.
                    observeWatchData()
                }
                .onFailure { e ->
                    loadedSeriesId = -1 // permette retry
                    _state.value = EpisodesUiState(isLoading = false, error = "Errore caricamento serie: ${e.message}")
                }
        }
    }

    fun selectSeason(season: String) {
        // The season is not checked against the loaded seasons list.
        _state.value = _state.value.copy(selectedSeason = season)
    }
}
