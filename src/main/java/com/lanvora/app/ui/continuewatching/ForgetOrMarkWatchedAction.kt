package com.lanvora.app.ui.continuewatching

import androidx.compose.runtime.MutableState

/**
 * Forget-or-mark action: forgets the item when [showWatchedState] is set,
 * otherwise marks it as watched.
 */
internal class ForgetOrMarkWatchedAction(
    private val viewModel: ContinueWatchingViewModel,
    private val item: ContinueItem,
    private val showWatchedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The flag is read at click time, not when the action is built, so a remembered instance
        // follows later changes.
        if (showWatchedState.value) viewModel.forget(item)
        else viewModel.markWatched(item)
    }
}
