/*
 * Favorite toggle for one series: invoking it passes only the series id to the captured callback.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Series

internal class SeriesGridFavoriteAction(
    private val onToggleFavorite: (Int) -> Unit,
    private val series: Series,
) : () -> Unit {
    override fun invoke() {
        this.onToggleFavorite(this.series.seriesId)
    }
}
