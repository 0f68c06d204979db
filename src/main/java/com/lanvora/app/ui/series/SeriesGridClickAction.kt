/*
 * Click handler for one series in the TV grid; invoking it passes the series id and name to the
 * captured callback.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Series

internal class SeriesGridClickAction(
    private val onSeriesClick: (Int, String) -> Unit,
    private val series: Series,
) : () -> Unit {
    override fun invoke() {
        this.onSeriesClick(this.series.seriesId, this.series.name)
    }
}
