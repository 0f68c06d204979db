package com.lanvora.app.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.PowerManager
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext

/** Risale la catena dei [ContextWrapper] fino all'[Activity] (il Context di Compose non lo è). */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    // The loop stops at the first non-wrapper Context. For example, an application Context yields
    // null.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * Tiene acceso lo schermo finché l'effetto è nella composition e [enabled] è vero.
 *
 * Doppia difesa:
 *  1. `FLAG_KEEP_SCREEN_ON` sulla Window dell'Activity (rimosso al dispose).
 *  2. Wake lock [PowerManager.SCREEN_BRIGHT_WAKE_LOCK], rilasciato al dispose.
 */
@Composable
fun KeepScreenOnEffect(enabled: Boolean = true) {
    val ctx = LocalContext.current
    DisposableEffect(enabled) {
        // Disabled still has to return an onDispose, with nothing to undo.
        if (!enabled) return@DisposableEffect onDispose {}

        val activity = ctx.findActivity()
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val pm = ctx.getSystemService(Context.POWER_SERVICE) as? PowerManager
        val wakeLock = pm?.newWakeLock(
            PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ON_AFTER_RELEASE,
            "LanvoRa:Playback",
        )
        // runCatching keeps a failed acquire, such as a missing WAKE_LOCK permission, from
        // breaking composition. The timeout is 14,400,000 ms.
        runCatching { wakeLock?.acquire(4 * 60 * 60 * 1000L) } // hard cap 4h: niente lock eterni

        onDispose {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // The timed lock may already have expired, and releasing a lock that is not held
            // throws.
            runCatching { if (wakeLock?.isHeld == true) wakeLock.release() }
        }
    }
}
