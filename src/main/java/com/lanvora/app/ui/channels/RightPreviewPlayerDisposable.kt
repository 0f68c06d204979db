package com.lanvora.app.ui.channels

import androidx.compose.runtime.DisposableEffectResult
import com.lanvora.app.player.SharedLivePlayer

/** Libère le consumer du SharedLivePlayer au dispose. */
internal class RightPreviewPlayerDisposable : DisposableEffectResult {
    /**
     * Runs once each time the effect that returned this result is disposed.
     */
    override fun dispose() { SharedLivePlayer.removeConsumer() }
}
