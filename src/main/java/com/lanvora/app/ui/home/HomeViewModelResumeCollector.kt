/*
 * Turns resume rows into home state: keeps the raw list on the view model, builds the
 * continue-watching row, counts in-progress movies and distinct series, then writes all three in
 * one state update.
 */
package com.lanvora.app.ui.home

import com.lanvora.app.data.db.ResumeEntity

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HomeViewModelResumeCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<List<ResumeEntity>> {
    override suspend fun emit(rows: List<ResumeEntity>) {
        viewModel.lastResumeEntities = rows
        // The counts use only these rows, while mapContinue receives every row, finished or not.
        val inProgress = rows.filter { !it.finished && it.positionMs > 0 }
        val continueItems = viewModel.mapContinue(rows)
        val movies = inProgress.count { it.mediaType == "vod" }
        // séries agrupadas por seriesId; sem id, usa o hash negativo da mediaKey
        val seriesGroups = inProgress
            .filter { it.mediaType == "ep" }
            .groupBy { it.seriesId ?: -(it.mediaKey.hashCode()) }
        val seriesCount = seriesGroups.size
        viewModel._state.update {
            it.copy(
                continueWatching = continueItems,
                continueMoviesCount = movies,
                continueSeriesCount = seriesCount
            )
        }
    }
}
