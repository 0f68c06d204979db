/*
 * Renders the continue-watching card for one index of a lazy row. It reads the item from items and
 * keeps one click action per item in the composer's remembered slot. That action goes to
 * continueWatchingCard along with scale and cardHeight.
 */
package com.lanvora.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Lazy row item content: renders one continue-watching card for the item at the given index.
class ContinueWatchingRowItemContent(
    val items: List<ContinueWatchItem>,
    val scale: Float,
    val cardHeight: Float,
    val onPlay: Function1<ContinueWatchItem, Unit>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int
        // When the caller left the scope bits unset, the scope is compared now: 4 means it changed
        // and 2 means it is the same.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs bit 1 clear and bits 2, 16 and 128 set. For example, changed = 128 with
        // scope and index unchanged gives 128|2|16 = 146, which skips.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // Throws if the lazy list passes an index outside items.
            val item = items[index]
            composer.startReplaceGroup(-33070794)
            composer.startReplaceGroup(968768275)
            // A plain `or` is used so that both changed calls always run, which keeps the
            // composer's slot positions aligned between compositions.
            val invalid = composer.changed(onPlay) or composer.changed(item)
            var remembered = composer.rememberedValue()
            // The slot is Empty on first composition. After that, the action is rebuilt only when
            // onPlay or item differs.
            if (invalid || remembered == Composer.Empty) {
                remembered = ContinueWatchingPlayAction(onPlay, item)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            // Passing 0 leaves every change check to the card itself.
            continueWatchingCard(item, scale, cardHeight, onClick, composer, 0)
            // This closes the group opened first, so start and end calls must stay paired.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
