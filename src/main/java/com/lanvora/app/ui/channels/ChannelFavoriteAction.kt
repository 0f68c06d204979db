/*
 * Each call forwards the captured channel's streamId to onToggleFav. It keeps no favorite state of
 * its own.
 */
package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.LiveStream

/** Azione: toggle preferiti */
private class ChannelFavoriteAction(
    private val onToggleFav: (Int) -> Unit,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        onToggleFav(ch.streamId)
    }
}
