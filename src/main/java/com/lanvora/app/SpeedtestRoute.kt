/*
 * Shows the speed test screen, whose only action is going back.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.speedtest.SpeedtestScreen

class SpeedtestRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Popping returns to whichever entry opened the speed test.
        SpeedtestScreen(onBack = { navController.popBackStack() })
    }
}
