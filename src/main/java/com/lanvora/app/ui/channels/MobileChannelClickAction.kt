package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

/** Clic tap → propage au parent. Capture l'onChannelClick du Composable + la chaîne. */
internal class MobileChannelClickAction(
    private val onChannelClick: (Int, String) -> Unit,
    private val channel: LiveStream
) : () -> Unit {
    /**
     * Only the captured channel's id and name are passed up.
     */
    override fun invoke() { onChannelClick(channel.streamId, channel.name) }
}
