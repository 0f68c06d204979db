/*
 * Draws the sidebar's "Tutti" entry as a TV lazy list item. The row is marked selected when
 * selectedCategoryId is the "__all__" value. CategoryRow gets a click callback that is kept across
 * recompositions and reports "__all__" to onCategorySelected.
 */
package com.lanvora.app.ui.movies

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

// The "Tutti" row at the top of the categories sidebar, selecting every category.
internal class CategoriesSidebarAllContent(
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
) : (TvLazyListItemScope, Composer, Int) -> Unit {
    override fun invoke(
        item: TvLazyListItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped only when the masked flag bits equal 16 and the composer allows
        // skipping; otherwise the row is composed again.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1525364183,
                    changed,
                    -1,
                    "com.lanvora.app.ui.movies.CategoriesSidebar.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MoviesScreen.kt:265)",
                )
            }
            val isSelected = selectedCategoryId == "__all__"
            composer.startReplaceGroup(-96009572)
            val invalid = composer.changed(onCategorySelected)
            var onClick = composer.rememberedValue()
            // The lambda is rebuilt only on first composition, when nothing is remembered yet, or
            // when onCategorySelected differs from last time, so CategoryRow otherwise keeps the
            // same instance.
            if (invalid || onClick == Composer.Empty) {
                onClick = { onCategorySelected("__all__") }
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            CategoryRow("Tutti", isSelected, onClick as () -> Unit, composer, 6)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
