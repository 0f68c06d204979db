/*
 * Keeps the twelve display and behaviour values of one homeScreenField call together with its
 * changed, changed1 and default masks. invoke passes them back into homeScreenField with the
 * current composer.
 */
package com.lanvora.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition callback that re-invokes a home screen field with its captured arguments.
class HomeScreenFieldLambda(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val onClick: Function0<Unit>,
    val modifier: Modifier,
    val selected: Boolean,
    val focusRequester: FocusRequester,
    val width: Float,
    val height: Float,
    val iconSize: Float,
    val accentColor: Long,
    val badge: String,
    val changed: Int,
    val changed1: Int,
    val default: Int
) : Function2<Composer, Int, Unit> {

    /**
     * force is passed through unchanged as the last argument, after the composer.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Arguments line up with homeScreenField by position. Several share a type, such as title,
        // subtitle and badge as strings, and width, height and iconSize as floats. A reorder would
        // therefore compile silently.
        homeScreenField(
            title,
            subtitle,
            icon,
            onClick,
            modifier,
            selected,
            focusRequester,
            width,
            height,
            iconSize,
            accentColor,
            badge,
            changed,
            changed1,
            default,
            composer,
            force
        )
    }
}
