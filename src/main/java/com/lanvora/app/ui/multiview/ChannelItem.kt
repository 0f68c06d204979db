/*
 * Renders one channel row by index, flagged when its stream id is among the selected ids;
 * activating it toggles that id through the view model.
 */
package com.lanvora.app.ui.multiview

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

import com.lanvora.app.data.api.models.LiveStream

class ChannelItem(
    private val items: List<Any?>,
    private val state: MultiViewState,
    private val vm: MultiViewModel
): @Composable (TvLazyListItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: TvLazyListItemScope,
        index: Int
    ) {
        val st = items[index] as LiveStream
        val isSelected = state.selectedIds.contains(st.streamId)
        // The position in selectedIds gives the slot, so index 0 shows SLOT 1 and index 2 shows
        // SLOT 3; the -1 for an unselected id is never shown.
        val selectedIndex = state.selectedIds.indexOf(st.streamId)
        // Slots are shown 1-based
        val badge = if (isSelected) "SLOT ${selectedIndex + 1}" else null
        PickerChannelRow(st.name, st.num, isSelected, badge) { vm.toggleChannel(st.streamId) }
    }
}
