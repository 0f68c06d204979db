package com.lanvora.app.ui.player

import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * 📺 Lifecycle observer removal on dispose.
 * Rimuove l'osservatore dal LifecycleOwner quando il composable esce dalla composizione.
 */
fun DisposableEffectScope.removeObserverOnDispose(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver
) = onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
