/*
 * Composes one category row of the TV sidebar list. It looks up the VodCategory at the index and
 * marks it selected when its categoryId equals selectedCategoryId. CategoryRow gets a remembered
 * CategoriesSidebarCategoryClick. The constructor supplies the items, selection and callback; each
 * call supplies the scope and index.
 */
package com.lanvora.app.ui.movies

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.VodCategory

class CategoriesSidebarItemsContent(
    private val items: List<VodCategory>,
    private val selectedCategoryId: String,
    private val onCategorySelected: (String) -> Unit,
) : (TvLazyListItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: TvLazyListItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C129@6039L22:LazyDsl.kt#xqsa4k")
        var dirty = changed
        // When the caller gave no verdict on the scope (bits 2 and 4 both clear), the composer is
        // asked: 4 marks it changed, 2 unchanged. Bits 32 and 16 do the same for index below.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // If both are unchanged, dirty carries 2 and 16, and the body is skipped only if masking
        // with 0x93 yields 146 (128 + 16 + 2) and the composer may skip.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-522110153, dirty, -1, "androidx.tv.foundation.lazy.list.items.<anonymous> (LazyDsl.kt:129)")
            }
            val cat = items[index]
            composer.startReplaceGroup(1318840199)
            val name = cat.categoryName
            val isSelected = selectedCategoryId == cat.categoryId
            composer.startReplaceGroup(-95999251)
            // The remembered handler is replaced when either the callback or the category object
            // changes, so the click never reports a stale category.
            val invalid = composer.changed(onCategorySelected) or composer.changed(cat)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                onClick = CategoriesSidebarCategoryClick(onCategorySelected, cat)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            CategoryRow(name, isSelected, onClick as () -> Unit, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
