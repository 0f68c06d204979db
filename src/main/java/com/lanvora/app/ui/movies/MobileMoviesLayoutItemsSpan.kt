/*
 * Maps a grid index to its span. It calls span with the given LazyGridItemSpanScope as receiver
 * and the element at that index, so span can use the scope's maxLineSpan and maxCurrentLineSpan.
 */
package com.lanvora.app.ui.movies

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class MobileMoviesLayoutItemsSpan(
    private val span: LazyGridItemSpanScope.(Any?) -> GridItemSpan,
    private val items: List<*>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return scope.span(items[index])
    }
}
