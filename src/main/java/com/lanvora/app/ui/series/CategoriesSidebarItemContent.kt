/*
 * Draws one category row of the TV sidebar list for a given index, reading the category from the
 * captured list. The dirty value records whether the scope and the index changed, and the body is
 * skipped when neither did. A remembered CategoryClickAction is rebuilt only when the callback or
 * the category changes. Otherwise CategoryRow keeps receiving the same handler.
 */
package com.lanvora.app.ui.series

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.SeriesCategory

class CategoriesSidebarItemContent(
    private val items: List<SeriesCategory>,
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
) : Function4<TvLazyListItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: TvLazyListItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C129@6039L22:LazyDsl.kt#xqsa4k")
        // Dirty bits: 4/2 for the scope, 32/16 for the index
        val dirty = if (changed and 6 == 0) {
            changed or if (composer.changed(item)) 4 else 2
        } else {
            changed
        }.let {
            if (changed and 0x30 == 0) {
                it or if (composer.changed(index)) 32 else 16
            } else {
                it
            }
        }
        // 0x93 is 128+16+2+1, and the result equals 146 (128+16+2) only when scope and index are
        // both reported unchanged and the 1 bit is clear. Only then may the composer skip, and
        // skipToGroupEnd reuses the previous output.
        if (dirty and 0x93 != 146 || !composer.skipping
        ) {
            if (isTraceInProgress()) {
                traceEventStart(-522110153, dirty, -1, "androidx.tv.foundation.lazy.list.items.<anonymous> (LazyDsl.kt:129)")
            }
            val category = this.items.get(index)
            composer.startReplaceGroup(1611746451)
            val categoryName = category.categoryName
            val selected = selectedCategoryId == category.categoryId
            composer.startReplaceGroup(-917834655)
            // Either input changing forces a new handler, so a row never calls back with a stale
            // category id or an old callback.
            val invalid = composer.changed(onCategorySelected) or composer.changed(category)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = CategoryClickAction(onCategorySelected, category)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            CategoryRow(categoryName, selected, onClick as () -> Unit, composer, 0)
            // Closes the outer group opened before the inner remembered-handler group. Starts and
            // ends must pair in this nested order or the slot table will not line up.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
