/*
 * Scales a composable up while it has focus and back down when focus leaves. The caller hands the
 * same interaction source to the focusable element and to this modifier, so that focus events
 * drive the animated scale.
 */
package com.lanvora.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun Modifier.animatedFocusScale(
    interactionSource: MutableInteractionSource,
    scaleFocused: Float = 1.06f,
    durationMillis: Int = 200
): Modifier {
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Each focus change retargets the tween. With the defaults, the scale moves from 1 to 1.06
    // over 200 ms, and back again on blur.
    val scale by animateFloatAsState(
        targetValue = if (isFocused) scaleFocused else 1f,
        animationSpec = tween(durationMillis = durationMillis),
        label = "focus_scale"
    )
    return graphicsLayer {
        scaleX = scale
        scaleY = scale
    }
}

@Composable
fun rememberFocusInteraction(): MutableInteractionSource = remember { MutableInteractionSource() }
