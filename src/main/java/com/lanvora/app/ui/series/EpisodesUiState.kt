/*
 * Holds the episode screen state as one immutable value; every per-episode lookup reads
 * resumeByKey, progressByKey or finishedKeys under the key "ep:" plus the episode id.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Episode
import com.lanvora.app.data.api.models.SeriesInfoData

data class EpisodesUiState(
    val isLoading: Boolean = true,
    val info: SeriesInfoData? = null,
    val seasons: List<String> = emptyList(),
    val selectedSeason: String? = null,
    val episodesBySeason: Map<String, List<Episode>> = emptyMap(),
    val resumeByKey: Map<String, Long> = emptyMap(),
    /** Clés (`"ep:$episodeId"`) des épisodes terminés. */
    val finishedKeys: Set<String> = emptySet(),
    val progressByKey: Map<String, Float> = emptyMap(),
    val error: String? = null
) {
    /**
     * Empty when no season is selected or the selected season has no entry in episodesBySeason.
     */
    val currentEpisodes: List<Episode>
        get() = selectedSeason?.let { episodesBySeason[it] } ?: emptyList()

    fun resumeFor(episodeId: String): Long = resumeByKey["ep:$episodeId"] ?: 0L

    fun progressFor(episodeId: String): Float? = progressByKey["ep:$episodeId"]

    /**
     * Gives the finished count paired with the total, e.g. 2 of 5 finished yields 2 to 5; an
     * unknown season yields 0 to 0.
     */
    fun seasonProgress(season: String): Pair<Int, Int> {
        val eps = episodesBySeason[season] ?: return 0 to 0
        val done = eps.count { finishedKeys.contains("ep:${it.id}") }
        return done to eps.size
    }

    fun isFinished(episodeId: String): Boolean =
        finishedKeys.contains("ep:$episodeId")
}
