package com.lanvora.app.ui.movies

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

// Resolves the grid span of the item at the given index.
class ItemSpanLambda(
    private val span: (TvLazyGridItemSpanScope, Any?) -> TvGridItemSpan,
    private val items: List<Any?>,
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    /**
     * Index must be below items.size, or items[index] throws; the grid's item count must match
     * this list.
     */
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
