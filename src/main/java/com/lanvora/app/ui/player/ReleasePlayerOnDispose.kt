package com.lanvora.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import com.lanvora.app.player.SharedLivePlayer

/**
 * 📺 Release player on dispose.
 * Disattiva il fullscreen e stacca il listener principale quando il composable esce dalla composizione.
 * Se il player è quello live condiviso rilascia solo il consumer, altrimenti lo ferma e lo rilascia.
 */
fun DisposableEffectScope.releasePlayerOnDispose(
    primaryListenerHolder: MutableState<Player.Listener?>,
    mediaType: MediaType,
    currentPlayerState: State<ExoPlayer>
): DisposableEffectResult {
    return onDispose {
        // The listener is detached before stop() so the state changes from stopping never reach
        // the primary listener.
        SharedLivePlayer.fullscreenActive = false
        primaryListenerHolder.value?.let { listener ->
            runCatching { currentPlayerState.value.removeListener(listener) }
        }
        if (mediaType == MediaType.LIVE && SharedLivePlayer.owns(currentPlayerState.value)) {
            // Condiviso: avvisa il coordinator che un consumer (player principale) è uscito.
            SharedLivePlayer.removeConsumer()
        } else {
            // A live player that SharedLivePlayer does not own still drops one consumer. It is
            // also stopped and released here, unlike the shared one.
            if (mediaType == MediaType.LIVE) SharedLivePlayer.removeConsumer()
            runCatching { currentPlayerState.value.stop() }
            runCatching { currentPlayerState.value.release() }
        }
    }
}
