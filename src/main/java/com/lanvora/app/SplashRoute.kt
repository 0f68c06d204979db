/*
 * The splash screen sets a remembered flag, and an effect keyed on it picks home or login.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.splash.SplashScreen

// Rota da splash: ao terminar, segue para Home ou Login.
class SplashRoute(private val prefs: UserPrefs, private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val splashDone = remember { mutableStateOf(false) }
        SplashScreen(onFinish = { splashDone.value = true })
        // The first run sees false and returns at once. The true run reads credentials and removes
        // splash from the stack.
        LaunchedEffect(splashDone.value) { navigateFromSplash(prefs, navController, splashDone) }
    }
}
