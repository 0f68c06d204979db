/*
 * Holds the detail screen state for one VOD stream and fills it from stored favourites and resume
 * positions, the provider's VOD info and a TMDB lookup. load starts a collector over the favourite
 * and resume flows, then reads the credentials once. Without credentials it only ends loading; in
 * Stalker mode it asks TMDB by title alone; otherwise it fetches VOD info, then asks TMDB with
 * that name and year. Each write copies the current state, so each source changes only its own
 * fields. toggleFavorite uses the stream id set by the last load.
 */
package com.lanvora.app.ui.detail

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.IptvRepository
import com.lanvora.app.data.repository.TmdbEnricher
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

class VodDetailViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Read by toggleFavorite; stays 0 until load runs.
     */
    private var streamId: Int = 0

    private val prefs = UserPrefs.get(app)
    private val resumeRepo = ResumeRepository.get(app)

    private val _state = MutableStateFlow(VodDetailState())
    val state: StateFlow<VodDetailState> = _state.asStateFlow()

    /**
     * Set to -1 when nothing is loaded, so a repeated load for the same id returns at once, and
     * the failure path sets it back to -1 so the same id can load again.
     */
    private var loadedStreamId: Int = -1
    private var favResumeJob: Job? = null

    fun load(streamId: Int, initialTitle: String, initialExtension: String) {
        if (loadedStreamId == streamId) return
        loadedStreamId = streamId
        this.streamId = streamId

        _state.value = _state.value.copy(title = initialTitle, extension = initialExtension)

        viewModelScope.launch { resumeRepo.migrateLegacyOnce() }

        // The previous stream's collector stops, so it can't write its favourite and resume here.
        favResumeJob?.cancel()
        // Resume positions are keyed by the prefix and id, e.g. "vod:42" for stream 42, and a
        // missing key gives 0.
        favResumeJob = combine(prefs.favVodFlow, resumeRepo.resumePositionsFlow()) { fav, resume ->
            _state.value = _state.value.copy(
                isFavorite = streamId in fav,
                resumeMs = resume["vod:$streamId"] ?: 0L
            )
        }.launchIn(viewModelScope)

        viewModelScope.launch {
            val credentials = prefs.credentialsFlow.first()
            if (credentials == null) {
                _state.value = _state.value.copy(isLoading = false)
                return@launch
            }

            if (credentials.isStalker) {
                // MAC mode: nessuna get_vod_info, dettagli solo da TMDB.
                _state.value = _state.value.copy(isLoading = false)
                viewModelScope.launch {
                    val m = TmdbEnricher.enrichMovie(initialTitle) ?: return@launch
                    val s = _state.value
                    // Poster and backdrop come from TMDB only where the state has none yet.
                    _state.value = s.copy(
                        tmdbPlot = m.plot,
                        tmdbRating = m.rating,
                        tmdbCast = m.cast,
                        tmdbDirector = m.director,
                        tmdbGenres = m.genres,
                        tmdbReleaseDate = m.releaseDate,
                        tmdbRuntime = m.runtime,
                        backdropUrl = s.backdropUrl ?: m.backdropUrl,
                        posterUrl = s.posterUrl ?: m.posterUrl,
                    )
                }
                return@launch
            }

            val repo = IptvRepository(credentials)
            val result = repo.getVodInfo(streamId)
            result.onSuccess { data ->
                _state.value = _state.value.copy(
                    isLoading = false,
                    info = data.info,
                    posterUrl = data.info?.coverBig?.takeIf { it.isNotBlank() }
                        ?: data.info?.movieImage?.takeIf { it.isNotBlank() },
                    // Primo URL http tra quelli separati da virgola nel campo backdrop_path.
                    backdropUrl = data.info?.backdropPath?.toString()?.trim('"')
                        ?.split(",")?.map { it.trim('[', ']', '"') }?.firstOrNull { it.startsWith("http") }
                )

                val title = data.info?.name ?: initialTitle
                // Year is the first four characters of the release date, e.g. "2019-05-01" gives
                // 2019; a non-numeric prefix gives null.
                val year = data.info?.releaseDate?.take(4)?.toIntOrNull()
                // TMDB runs in its own coroutine after the provider data is already in the state,
                // and it reads the state again after the lookup, so it keeps the poster and
                // backdrop set just above.
                viewModelScope.launch {
                    val m = TmdbEnricher.enrichMovie(title, year) ?: return@launch
                    val s = _state.value
                    _state.value = s.copy(
                        tmdbPlot = m.plot,
                        tmdbRating = m.rating,
                        tmdbCast = m.cast,
                        tmdbDirector = m.director,
                        tmdbGenres = m.genres,
                        tmdbReleaseDate = m.releaseDate,
                        tmdbRuntime = m.runtime,
                        backdropUrl = s.backdropUrl ?: m.backdropUrl,
                        posterUrl = s.posterUrl ?: m.posterUrl
                    )
                }
            }
            result.onFailure { err ->
                // Permette un nuovo tentativo di caricamento.
                loadedStreamId = -1
                // The message includes the exception's own message text.
                _state.value = _state.value.copy(
                    isLoading = false,
                    error = "Impossibile caricare dettaglio: ${err.message}"
                )
            }
        }
    }

    /**
     * Uses the stream id from the last load, so before any load it toggles id 0.
     */
    fun toggleFavorite() {
        viewModelScope.launch {
            prefs.toggleFavorite(UserPrefs.FavoriteKind.VOD, streamId)
        }
    }
}
