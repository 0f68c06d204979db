/*
 * Renders the fixed first row of the categories sidebar in a TV lazy list, acting as an item
 * content function. The row is marked selected when the selected id is "__all__". One click
 * handler is remembered for each callback instance, so recompositions keep reusing the same
 * lambda.
 */
package com.lanvora.app.ui.series

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class CategoriesSidebarAllItem(
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
) : Function3<TvLazyListItemScope, Composer, Int, Unit> {
    override fun invoke(
        item: TvLazyListItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // 17 is 16 plus 1. The body is skipped only when the 16 bit is set, the 1 bit is clear and
        // the composer allows skipping, and skipToGroupEnd then keeps the previous output.
        if (changed and 17 == 16 &&
            composer.skipping
        ) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(1339024478, changed, -1, "com.lanvora.app.ui.series.CategoriesSidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous> (SeriesScreen.kt:256)")
        }
        val selected = selectedCategoryId == "__all__"
        composer.startReplaceGroup(-917844976)
        val invalid = composer.changed(onCategorySelected)
        // Reuse the remembered click handler unless the callback changed
        var onClick = composer.rememberedValue()
        if (invalid || onClick === Composer.Empty) {
            onClick = { onCategorySelected("__all__") }
            composer.updateRememberedValue(onClick)
        }
        composer.endReplaceGroup()
        @Suppress("UNCHECKED_CAST")
        CategoryRow("Tutte", selected, onClick as () -> Unit, composer, 6)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
