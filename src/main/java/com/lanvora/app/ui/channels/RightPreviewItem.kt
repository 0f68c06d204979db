package com.lanvora.app.ui.channels

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.EpgProgram

/** Rend une ligne EPG via [EpgRow], en indiquant si le programme est en cours à [now]. */
internal class RightPreviewItem(
    private val items: List<EpgProgram>,
    private val now: Long
) : @Composable (TvLazyListItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: TvLazyListItemScope, index: Int) {
        val prog = items[index]
        // [now] is fixed when this item is built, so the live flag only changes when a new item is
        // built.
        val isNow = prog.isLive(now)
        EpgRow(prog, isNow)
    }
}
