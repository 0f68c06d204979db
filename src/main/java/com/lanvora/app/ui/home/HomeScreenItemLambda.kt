/*
 * Holds the twenty arguments of one homeScreenItem call with its changed, changed1 and default
 * masks. invoke can then repeat the call unchanged, including the six click callbacks, the paging
 * values and the progress value.
 */
package com.lanvora.app.ui.home

import androidx.compose.runtime.Composer

// Recomposition callback that re-invokes a home screen item with its captured arguments.
class HomeScreenItemLambda(
    val title: String,
    val subtitle: String,
    val index: Int,
    val isFocused: Boolean,
    val isSelected: Boolean,
    val imageUrl: String,
    val description: String,
    val showProgress: Boolean,
    val isFavorite: Boolean,
    val scale: Float,
    val height: Float,
    val onPlay: Function0<Unit>,
    val onFavoriteToggle: Function0<Unit>,
    val onInfo: Function0<Unit>,
    val onTrailer: Function0<Unit>,
    val autoPlay: Boolean,
    val progress: Int,
    val pageCount: Int,
    val onPrevious: Function0<Unit>,
    val onNext: Function0<Unit>,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer, Int, Unit> {

    /**
     * force comes from the caller. Every other argument is fixed at construction.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Position must match homeScreenItem exactly. Many neighbours share types, for example the
        // Boolean flags, the Function0 callbacks and index, progress and pageCount as ints. A
        // misordered list would still compile but would swap behaviour.
        homeScreenItem(
            title,
            subtitle,
            index,
            isFocused,
            isSelected,
            imageUrl,
            description,
            showProgress,
            isFavorite,
            scale,
            height,
            onPlay,
            onFavoriteToggle,
            onInfo,
            onTrailer,
            autoPlay,
            progress,
            pageCount,
            onPrevious,
            onNext,
            changed,
            changed1,
            default,
            composer,
            force
        )
    }
}
