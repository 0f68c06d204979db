/*
 * Composes one poster cell of a lazy grid. It takes the VodStream at index and shows it with
 * MobileMoviePoster. The poster's click runs a remembered MobileMoviesLayoutMovieClick bound to
 * that stream and onMovieClick.
 */
package com.lanvora.app.ui.movies

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.lanvora.app.data.api.models.VodStream

class MobileMoviesLayoutItemsContent(
    private val items: List<VodStream>,
    private val onMovieClick: (Int, String, String) -> Unit,
) : (LazyGridItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        item: LazyGridItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var dirty = changed
        // This uses the same bit scheme as the sidebar rows. 4 or 2 records whether the grid scope
        // changed, and 32 or 16 whether index did, only when the caller gave no verdict.
        if ((changed and 6) == 0) {
            dirty = (if (composer.changed(item)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skipping needs the masked bits to equal 146, which includes the unchanged flags 2 and
        // 16, and a composer that permits skipping.
        if ((dirty and 0x93) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            }
            val stream = items[index]
            composer.startReplaceGroup(1927062619)
            composer.startReplaceGroup(2001827168)
            // changedInstance compares the stream by identity, so an equal but new VodStream
            // object still rebuilds the click handler.
            val invalid = composer.changedInstance(stream) or composer.changed(onMovieClick)
            var onClick = composer.rememberedValue()
            if (invalid || onClick == Composer.Empty) {
                onClick = MobileMoviesLayoutMovieClick(stream, onMovieClick)
                composer.updateRememberedValue(onClick)
            }
            composer.endReplaceGroup()
            MobileMoviePoster(stream, onClick as () -> Unit, composer, VodStream.`$stable`)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
