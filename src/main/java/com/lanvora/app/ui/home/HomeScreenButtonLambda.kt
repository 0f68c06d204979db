/*
 * Stores the eleven values of one homeScreenButton call, from scale to modifier, along with its
 * changed, changed1 and default masks. invoke can then repeat that exact call with a fresh
 * composer.
 */
package com.lanvora.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester

// Recomposition callback that re-invokes a home screen button bar with its captured arguments.
class HomeScreenButtonLambda(
    val scale: Float,
    val onSearchClick: Function0<Unit>,
    val onSettingsClick: Function0<Unit>,
    val onProfileClick: Function0<Unit>,
    val onRefreshClick: Function0<Unit>,
    val focusRequester: FocusRequester,
    val title: String,
    val notificationCount: Int,
    val isOnline: Boolean,
    val isLoading: Boolean,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Only composer and force come from the caller. Everything else is replayed from the fields.
     */
    override fun invoke(composer: Composer, force: Int) {
        // The order must match homeScreenButton's parameters exactly. Swapping onSearchClick and
        // onSettingsClick, for example, would still compile because both have the same type, but
        // the buttons would be wired to the wrong actions.
        homeScreenButton(
            scale,
            onSearchClick,
            onSettingsClick,
            onProfileClick,
            onRefreshClick,
            focusRequester,
            title,
            notificationCount,
            isOnline,
            isLoading,
            modifier,
            changed,
            changed1,
            default,
            composer,
            force
        )
    }
}
