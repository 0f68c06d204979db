/*
 * Click callback that passes the captured channel's streamId and name, in that order, to
 * onChannelClick.
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

/** Azione click */
private class ChannelClickAction(
    private val onChannelClick: (Int, String) -> Unit,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        onChannelClick(ch.streamId, ch.name)
    }
}
