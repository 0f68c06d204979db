/*
 * Holds every argument of one homeScreenBody call so that the call can be run again. The thirteen
 * click callbacks, the view model and three Int masks are fixed at construction. They are passed
 * back unchanged each time invoke is called.
 */
package com.lanvora.app.ui.home

import androidx.compose.runtime.Composer

// Recomposition callback that re-invokes the home screen body with its captured arguments.
class HomeScreenBodyLambda(
    val onLiveClick: Function0<Unit>,
    val onMoviesClick: Function0<Unit>,
    val onSeriesClick: Function0<Unit>,
    val onSearchClick: Function0<Unit>,
    val onSettingsClick: Function0<Unit>,
    val onFavoritesClick: Function0<Unit>,
    val onHistoryClick: Function0<Unit>,
    val onChannelClick: Function1<Channel, Unit>,
    val onContinueWatchingClick: Function1<ContinueWatchItem, Unit>,
    val onRecordingsClick: Function0<Unit>,
    val onGuideClick: Function0<Unit>,
    val onExitClick: Function0<Unit>,
    val onMediaClick: Function2<MediaItem, Boolean, Unit>,
    val viewModel: HomeViewModel,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer, Int, Unit> {

    /**
     * force is the only value not fixed at construction. It arrives from the caller of invoke
     * together with the composer.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Arguments follow homeScreenBody's parameter order position by position, so any change to
        // that signature must be mirrored here. changed, changed1 and default keep their
        // first-call values.
        homeScreenBody(
            onLiveClick,
            onMoviesClick,
            onSeriesClick,
            onSearchClick,
            onSettingsClick,
            onFavoritesClick,
            onHistoryClick,
            onChannelClick,
            onContinueWatchingClick,
            onRecordingsClick,
            onGuideClick,
            onExitClick,
            onMediaClick,
            viewModel,
            changed,
            changed1,
            default,
            composer,
            force
        )
    }
}
