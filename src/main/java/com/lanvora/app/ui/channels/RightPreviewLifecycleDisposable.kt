/*
 * Detaches a lifecycle observer from its owner when the enclosing DisposableEffect leaves
 * composition.
 */
package com.lanvora.app.ui.channels

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Retire le LifecycleObserver au dispose. */
internal class RightPreviewLifecycleDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    /**
     * Once removed, the observer stops getting lifecycle events from this owner.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
