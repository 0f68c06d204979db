package com.lanvora.app.ui.continuewatching

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Click action for a card: resolve the [PlaybackTarget] via the view model and
 * hand it to the host. The [openingState] flag guards against the user firing
 * concurrent open requests before the first one resolves.
 */
internal class OpenAndPlayAction(
    private val scope: CoroutineScope,
    private val openingState: MutableState<Boolean>,
    private val viewModel: ContinueWatchingViewModel,
    private val item: ContinueItem,
    private val onPlay: (PlaybackTarget) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Check and set happen before launch, so a second click while resolving returns at once.
        if (openingState.value) return
        openingState.value = true
        scope.launch {
            val target = try {
                viewModel.resolveTarget(item)
            } finally {
                openingState.value = false
            }
            // The flag is already cleared when onPlay runs.
            onPlay(target)
        }
    }
}
