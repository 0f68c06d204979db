/*
 * Records the nine arguments of one homeScreenIcon call plus a single changed mask and a default
 * mask. invoke replays that call with a new composer.
 */
package com.lanvora.app.ui.home

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.vector.ImageVector

// Recomposition callback that re-invokes a home screen icon with its captured arguments.
class HomeScreenIconLambda(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val tint: Long,
    val iconSize: Float,
    val onClick: Function0<Unit>,
    val modifier: Modifier,
    val selected: Boolean,
    val focusRequester: FocusRequester,
    val changed: Int,
    val default: Int
) : Function2<Composer, Int, Unit> {

    /**
     * Only composer and force vary between calls; all other values come from the fields.
     */
    override fun invoke(composer: Composer, force: Int) {
        // Passed positionally. title and subtitle are both strings, so keeping their order
        // matters.
        homeScreenIcon(
            title,
            subtitle,
            icon,
            tint,
            iconSize,
            onClick,
            modifier,
            selected,
            focusRequester,
            changed,
            default,
            composer,
            force
        )
    }
}
