/*
 * Waits out a long press, then marks it fired, toggles the favorite and shows a confirmation
 * toast.
 */
package com.lanvora.app.ui.channels

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanvora.app.data.api.models.LiveStream
import kotlinx.coroutines.delay

internal suspend fun toggleFavoriteAfterDelay(
    onToggleFav: () -> Unit,
    ctx: Context,
    isFavorite: Boolean,
    channel: LiveStream,
    longPressFired: MutableState<Boolean>
) {
    // If the calling coroutine is cancelled during these two seconds, delay throws and the flag,
    // toggle and toast are all skipped.
    delay(2000)
    longPressFired.value = true
    onToggleFav()
    Toast.makeText(
        ctx,
        if (!isFavorite) "⭐ \"${channel.name}\" aggiunto ai preferiti"
        else "Rimosso \"${channel.name}\" dai preferiti",
        Toast.LENGTH_SHORT
    ).show()
}
