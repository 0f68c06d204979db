/*
 * Draws one cell of a series grid. It takes the series at the grid index and marks it as a
 * favorite when its id is in the favorites set. It then hands the poster remembered no-argument
 * actions. The action classes above bind a series into a callback.
 */
package com.lanvora.app.ui.series

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import com.lanvora.app.data.api.models.Series

// Bind a series to the grid callbacks as no-argument actions
internal class SeriesGridToggleFavoriteAction(
    private val fn: (Series) -> Unit,
    private val series: Series
) : () -> Unit { override fun invoke() = fn(series) }
/**
 * Always passes 0 as the second argument to the wrapped callback.
 */
internal class SeriesGridSeriesClickAction(
    private val fn: (Series, Int) -> Unit,
    private val series: Series
) : () -> Unit { override fun invoke() = fn(series, 0) }

internal class SeriesGridItem(
    private val items: List<Series>,
    private val favorites: Set<Int>,
    private val onToggleFavorite: (Int) -> Unit,
    private val onSeriesClick: (Int, String) -> Unit
) {
    @Composable
    operator fun invoke(scope: TvLazyGridItemScope, index: Int) {
        // The grid must pass an index within items, or this throws.
        val series = items[index]
        val fav = series.seriesId in favorites
        // Keyed on the callback and the series, so the action is rebuilt only when one of them
        // changes.
        val onFav = remember(onToggleFavorite, series) { SeriesGridFavoriteAction(onToggleFavorite, series) }
        val onClick = remember(onSeriesClick, series) { SeriesGridClickAction(onSeriesClick, series) }
        SeriesPoster(series, fav, onFav, onClick)
    }
}
