/*
 * Index-based span function for the TV grid: it fetches the series at the index and returns the
 * span the captured function gives for that series within the same TV span scope.
 */
package com.lanvora.app.ui.series

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope
import com.lanvora.app.data.api.models.Series

class SeriesGridItemSpan(
    private val span: Function2<TvLazyGridItemSpanScope, Any, TvGridItemSpan>,
    private val items: List<Series>,
) : Function2<TvLazyGridItemSpanScope,Int, TvGridItemSpan> {
    override fun invoke(
        scope: TvLazyGridItemSpanScope,
        index: Int,
    ): TvGridItemSpan = span.invoke(scope, items.get(index))
}
