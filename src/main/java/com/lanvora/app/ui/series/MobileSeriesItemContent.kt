/*
 * Draws one series poster of the mobile lazy grid for a given index, taken from the captured list.
 * It records in the dirty value whether the scope and the index changed, and skips the body when
 * both are unchanged. A MobileSeriesClickAction is remembered and rebuilt only when the callback
 * or the series instance changes. The handler is then passed to MobileSeriesPoster.
 */
package com.lanvora.app.ui.series

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanvora.app.data.api.models.Series

class MobileSeriesItemContent(
    private val items: List<Series>,
    private val onSeriesClick: (Int, String) -> Unit,
) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        item: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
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
        // With 0x93 = 128+16+2+1, equality with 146 needs the 2 and 16 bits set and the 1 bit
        // clear, meaning scope and index are unchanged. Only then may skipToGroupEnd reuse the
        // previous output.
        if (dirty and 0x93 != 146 || !composer.skipping
        ) {
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1,
                    "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            }
            val series = this.items.get(index)
            composer.startReplaceGroup(1788895457)
            composer.startReplaceGroup(1166086232)
            // changedInstance compares the series by identity, so an equal but newly created
            // Series object still rebuilds the handler.
            val invalid = composer.changed(onSeriesClick) or composer.changedInstance(series)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = MobileSeriesClickAction(onSeriesClick, series)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            @Suppress("UNCHECKED_CAST")
            MobileSeriesPoster(series, onClick as () -> Unit, composer, Series.`$stable`)
            // Ends the outer group opened at the start of the body. It must come after the inner
            // group's end so the groups stay properly nested.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
