/*
 * Holds the player overlay's inputs (the enclosing BoxScope, the live and playing flags, position
 * and duration, the control callbacks and three flag integers) as a Function2 of a Composer and an
 * Int. A caller can then run the overlay later by supplying only those two values.
 */
package com.lanvora.app.ui.player

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

/**
 * Every field is fixed at construction, so one instance always renders the overlay with the same
 * values and callbacks.
 */
class PlayerScreenOverlayLambda(
    val boxScope: BoxScope,
    val isPlaying: Boolean,
    val isLive: Boolean,
    val positionMs: Long,
    val durationMs: Long,
    val onPlayPause: Function0<*>,
    val onSeekBack: Function0<*>,
    val onSeekForward: Function0<*>,
    val onBack: Function0<*>,
    val onAudioTrack: Function1<*, *>,
    val onSubtitleTrack: Function1<*, *>,
    val onDismiss: Function0<*>,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Any?> {

    /**
     * Forwards the captured BoxScope, playback values and callbacks, then the composer and force
     * flag, to playerScreenOverlayLambda, keeping that function's parameter order.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return playerScreenOverlayLambda(boxScope, isPlaying, isLive, positionMs, durationMs, onPlayPause, onSeekBack, onSeekForward, onBack, onAudioTrack, onSubtitleTrack, onDismiss, changedFlags, changedFlags1, defaultFlags, composer, force)
    }
}
