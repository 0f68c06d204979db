package com.lanvora.app.ui.home

// Click action of a continue-watching card: plays the captured item.
internal class ContinueWatchingPlayAction(
    val onPlay: Function1<ContinueWatchItem, Unit>,
    val item: ContinueWatchItem
) : Function0<Unit> {

    override fun invoke() {
        // The item is fixed when the action is built, so each card plays its own item.
        onPlay.invoke(item)
    }
}
