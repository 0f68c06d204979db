/*
 * Shows the logo centred on the dark background and calls onFinish 1.5 seconds after first
 * composition. visible starts false and is switched on inside the effect, so the logo can animate
 * in.
 */
package com.lanvora.app.ui.splash

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.lanvora.app.ui.common.LanvoRaLogo
import com.lanvora.app.ui.theme.BackgroundDark
import kotlinx.coroutines.delay

/** Splash: il logo entra in dissolvenza, poi [onFinish]. */
@Composable
fun SplashScreen(onFinish: () -> Unit) {
    // rememberUpdatedState lets the one-shot effect call the newest onFinish, even if the caller
    // passes a new lambda during the delay.
    val finish by rememberUpdatedState(onFinish)
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        visible = true
        // If the splash leaves composition before the delay ends, the coroutine is cancelled and
        // finish is never called.
        delay(1500)
        finish()
    }
    Box(
        modifier = Modifier.fillMaxSize().background(BackgroundDark),
        contentAlignment = Alignment.Center,
    ) {
        LanvoRaLogo(scale = 1.8f, visible = visible)
    }
}
