/*
 * Renders one channel row in a TV lazy list, deriving its flags from shared list state and picking
 * which FocusRequester the row gets. Favorites and EPG are looked up by streamId, and clicks,
 * focus and favorite toggles are forwarded to the parent callbacks.
 */
package com.lanvora.app.ui.channels

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveStream

/**
 * List item — extrait de `items(...) { … }` (lambda). Rend une [CompactChannelRow]
 * pour la chaîne à [index]. État passé explicitement.
 */
internal class CompactChannelsItem(
    private val items: List<LiveStream>,
    private val channels: List<LiveStream>,
    private val focusedId: Int?,
    private val focusRestoreTick: Int,
    private val firstItemFocus: FocusRequester,
    private val activeRowFocus: FocusRequester,
    private val favorites: Set<Int>,
    private val epgByChannel: Map<Int, EpgProgram>,
    private val uiScale: Float,
    private val onChannelClick: (Int, String) -> Unit,
    private val onChannelFocus: (LiveStream) -> Unit,
    private val onToggleFav: (LiveStream) -> Unit,
    private val nowTs: MutableState<Long>,
) : @Composable (TvLazyListItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: TvLazyListItemScope, index: Int) {
        val channel = items[index]
        // Compares against the first of channels, not items, so if items holds a different first
        // element, no row here gets firstItemFocus.
        val isFirst      = channels.firstOrNull()?.streamId == channel.streamId
        // A tick of zero means no restore was asked for. The first row is left out so it keeps
        // firstItemFocus: with focusedId 7 and tick 1, only a non-first channel 7 qualifies.
        val isRestoreTarget = focusedId != null && channel.streamId == focusedId && focusRestoreTick > 0 && !isFirst
        val isFav        = favorites.contains(channel.streamId)
        val isFocused    = focusedId != null && channel.streamId == focusedId
        val curProg      = epgByChannel[channel.streamId]
        // Reading the state value here makes this item recompose whenever nowTs changes.
        val now          = nowTs.value
        // The first row wins over the restore target. Any other row gets null, so it has no
        // external focus requester.
        val rowFocus     = when {
            isFirst         -> firstItemFocus
            isRestoreTarget -> activeRowFocus
            else            -> null
        }
        CompactChannelRow(
            stream         = channel,
            isFav          = isFav,
            isFocused      = isFocused,
            program        = curProg,
            now            = now,
            externalFocus  = rowFocus,
            uiScale        = uiScale,
            onClick        = { onChannelClick(channel.streamId, channel.name) },
            onFocused      = { onChannelFocus(channel) },
            onToggleFav    = { onToggleFav(channel) }
        )
    }
}
