/*
 * Renders one guide row for a lazy-list index from the channel's programmes, timeline start,
 * current time and selection in shared state. It builds remembered click handlers and passes
 * everything to ChannelRow.
 */
package com.lanvora.app.ui.epg

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.LiveStream

class ChannelItemContent(
    private val items: List<LiveStream>,
    private val timeScroll: ScrollState,
    private val vm: EpgGuideViewModel,
    private val onPlayChannel: (Int, String) -> Unit,
    private val state: State<EpgGuideState>,
    private val nowDelegate: MutableLongState,
) {
    @Composable
    operator fun invoke(scope: TvLazyListItemScope, i: Int) {
        val ch = items[i]
        val guideState = state.value
        // A channel with no entry in the map gets an empty programme list rather than null.
        val progs = guideState.epgByChannel[ch.streamId].orEmpty()
        val t0 = guideState.timelineStart
        val nowSec = nowDelegate.longValue
        val selected = guideState.selectedChannelId == ch.streamId
        // These are keyed on the view model, the channel and, for onSelect, the play callback, so
        // they are rebuilt only when one of those changes.
        val onSelectChannel = remember(vm, ch) { SelectChannelAction(vm, ch) }
        val onSelect = remember(vm, onPlayChannel, ch) {
            ProgramSelectHandler(vm, onPlayChannel, ch, nowDelegate)
        }
        ChannelRow(ch, progs, t0, nowSec, selected, timeScroll, onSelectChannel, onSelect)
    }
}
