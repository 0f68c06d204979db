/*
 * Disposal handler that detaches the observer from the owner's lifecycle, so it stops receiving
 * events once the effect is disposed.
 */
package com.lanvora.app.ui.multiview

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class RemoveObserverOnDispose(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver
): DisposableEffectResult {
    override fun dispose() = owner.lifecycle.removeObserver(observer)
}
