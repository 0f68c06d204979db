/*
 * Index-based span function for the mobile grid: it fetches the series at the index and returns
 * whatever span the captured function gives for that series in the same scope.
 */
package com.lanvora.app.ui.series

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvora.app.data.api.models.Series

class MobileSeriesItemSpan(
    private val span: Function2<LazyGridItemSpanScope, Any, GridItemSpan>,
    private val items: List<Series>,
) : Function2<LazyGridItemSpanScope,Int, GridItemSpan> {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = this.span.invoke(scope, this.items.get(index))
}
