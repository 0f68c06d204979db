package com.lanvora.app.ui.continuewatching

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Remote key mapping for a Continue Watching card.
 *
 * Returns `true` when the key was consumed.
 *
 * Keys handled on key down:
 *  - Play / Pause / Stop → [onRemove].
 *  - Delete              → [onRemove].
 *  - Any other key       → not consumed (returns `false`), so D-pad navigation
 *                          still works.
 */
internal class ContinueCardKeyHandler(
    private val onRemove: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Unwraps to the platform event and handleKey rewraps it, so both entry points map keys the
     * same way.
     */
    override fun invoke(event: KeyEvent): Boolean = handleKey(event.nativeKeyEvent)

    fun handleKey(ev: android.view.KeyEvent): Boolean {
        val e = KeyEvent(ev)
        // Key-up events are never consumed, so the matching release still reaches other handlers.
        if (e.type != KeyEventType.KeyDown) return false
        return when (e.key) {
            // Play/pause, pause, stop and Delete all remove the card. D-pad and select keys fall
            // to else.
            Key.MediaPlayPause, Key.MediaPause, Key.MediaStop, Key.Delete -> {
                onRemove()
                true
            }
            else -> false
        }
    }
}
