/*
 * Adds a dispose action that saves the resume position of a non-live item with a key. It reads
 * from the current player and falls back to the last good values.
 */
package com.lanvora.app.ui.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

/**
 * 📺 Save resume position on dispose.
 * Salva posizione/durata corrente quando il composable viene rimosso dalla composizione.
 */
fun DisposableEffectScope.saveResumeOnDispose(
    viewModel: PlayerViewModel,
    state: State<PlayerUiState>,
    currentPlayerState: State<ExoPlayer>,
    lastGoodPosMs: MutableLongState,
    lastGoodDurMs: MutableLongState
): DisposableEffectResult {
    return onDispose {
        if (state.value.mediaKey.isNotBlank() && !state.value.isLive) {
            // If the read fails or gives zero or less, the code falls back to lastGoodPosMs; for
            // example, a reading of 0 saves the stored value.
            val pos = runCatching { currentPlayerState.value.currentPosition }
                .getOrNull()?.takeIf { it > 0L } ?: lastGoodPosMs.longValue
            // ExoPlayer gives an unknown duration as the negative C.TIME_UNSET, so takeIf also
            // sends that case to lastGoodDurMs.
            val dur = runCatching { currentPlayerState.value.duration }
                .getOrNull()?.takeIf { it > 0L } ?: lastGoodDurMs.longValue
            // Only positions above 500 ms are saved, so a 400 ms position is dropped.
            if (pos > 500L) viewModel.saveResumePosition(pos, dur)
        }
    }
}
