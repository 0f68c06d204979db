// Stand-in for androidx.tv:tv-foundation (not served by any registry here): the TV lazy grid
// scopes and spans, with only the members this app calls, handed on to Compose foundation's grids.
package androidx.tv.foundation.lazy.grid

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

typealias TvLazyGridItemScope = LazyGridItemScope
typealias TvLazyGridItemSpanScope = LazyGridItemSpanScope
typealias TvGridItemSpan = GridItemSpan

fun TvGridItemSpan(currentLineSpan: Int): TvGridItemSpan = GridItemSpan(currentLineSpan)
