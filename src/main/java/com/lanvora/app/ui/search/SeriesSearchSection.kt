/*
 * Shows the series part of the search results with the same layout as the film section: a header
 * with the series count, then a row of SeriesSearchCard. It reads state.value directly, so the
 * header and the row recompose when the search state changes. A click forwards only seriesId and
 * name to onSeriesDetail.
 */
package com.lanvora.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items

/** Sezione "SERIE": riga di [SeriesSearchCard] (clic → `onSeriesDetail`). */
internal class SeriesSearchSection(
    private val state: State<SearchUiState>,
    private val onSeriesDetail: (seriesId: Int, name: String) -> Unit,
) {
    @Composable
    fun TvLazyListItemScope.Content() {
        Column {
            SectionHeader("SERIE", "${state.value.series.size} risultati")
            Spacer(Modifier.height(8.dp))
            TvLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                val seriesList = state.value.series
                // This uses the list overload of items, and seriesId must be unique because it is
                // the item key.
                items(seriesList, key = { it.seriesId }) { s ->
                    val onDetail = remember(s, onSeriesDetail) {
                        { onSeriesDetail(s.seriesId, s.name) }
                    }
                    // The remembered onDetail changes only with the series or the callback, so the
                    // card gets a stable click handler.
                    SeriesSearchCard(s, onDetail)
                }
            }
        }
    }
}
