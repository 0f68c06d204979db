/*
 * Adapts a per-item span function to the index-based span lambda a lazy grid expects. It looks up
 * items[index] and passes the grid's span scope through unchanged.
 */
package com.lanvora.app.ui.continuewatching

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span-index shim: routes [span] to the row at [index]. */
internal class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, ContinueItem) -> GridItemSpan,
    private val items: List<ContinueItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
