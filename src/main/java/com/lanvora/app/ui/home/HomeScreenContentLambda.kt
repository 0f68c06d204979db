/*
 * Captures the state, four size floats, eight click callbacks and two change masks of one
 * homeScreenContent call. invoke repeats that call with them. Unlike the body, button, field and
 * item lambdas, it carries no default mask.
 */
package com.lanvora.app.ui.home

import androidx.compose.runtime.Composer

// Recomposition callback that re-invokes the home screen content with its captured arguments.
class HomeScreenContentLambda(
    val state: HomeUiState,
    val scale: Float,
    val cardWidth: Float,
    val cardHeight: Float,
    val heroHeight: Float,
    val onLiveClick: Function0<Unit>,
    val onMoviesClick: Function0<Unit>,
    val onSeriesClick: Function0<Unit>,
    val onSearchClick: Function0<Unit>,
    val onSettingsClick: Function0<Unit>,
    val onChannelClick: Function1<Channel, Unit>,
    val onContinueWatchingClick: Function1<ContinueWatchItem, Unit>,
    val onMediaClick: Function2<MediaItem, Boolean, Unit>,
    val changed: Int,
    val changed1: Int
) : Function2<Composer, Int, Unit> {

    /**
     * The composer and force given here are the only inputs not fixed when the object was built.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Values are forwarded in declaration order. changed and changed1 are the masks of the
        // first call, so a re-run reports the same change flags as the first call did.
        homeScreenContent(
            state,
            scale,
            cardWidth,
            cardHeight,
            heroHeight,
            onLiveClick,
            onMoviesClick,
            onSeriesClick,
            onSearchClick,
            onSettingsClick,
            onChannelClick,
            onContinueWatchingClick,
            onMediaClick,
            changed,
            changed1,
            composer,
            force
        )
    }
}
