/*
 * Renders one channel row of a mobile lazy list, reading favorite status and the current EPG
 * program from ChannelsUiState by streamId.
 */
package com.lanvora.app.ui.channels

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanvora.app.data.api.models.LiveStream

/**
 * Rend un [MobileChannelRow] pour la chaîne à [index].
 */
internal class MobileChannelsItem(
    private val items: List<LiveStream>,
    private val state: ChannelsUiState,
    private val onChannelClick: (Int, String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val stream = items[index]
        // The click action is remembered with onChannelClick and stream as keys, so the row keeps
        // the same instance across recompositions until either one changes.
        MobileChannelRow(
            stream    = stream,
            isFav     = state.favorites.contains(stream.streamId),
            program   = state.epgByChannel[stream.streamId],
            onClick   = remember(onChannelClick, stream) { MobileChannelClickAction(onChannelClick, stream) }
        )
    }
}
