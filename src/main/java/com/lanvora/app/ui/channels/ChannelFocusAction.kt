/*
 * Each call passes the captured channel's streamId to onChannelFocus, with nothing else captured
 * or changed.
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

/** Azione focus */
private class ChannelFocusAction(
    private val onChannelFocus: (Int) -> Unit,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        onChannelFocus(ch.streamId)
    }
}
