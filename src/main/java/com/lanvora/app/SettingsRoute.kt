package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.settings.SettingsScreen

/**
 * The Settings screen. Speed test, bouquet and multi-view are pushed on top
 * of it; both sign-in actions lead to the login screen.
 */
internal class SettingsRoute(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Speed test, bouquet and multi-view are pushed without popUpTo, so back from each returns
        // to settings.
        SettingsScreen(
            onBack = { navController.popBackStack() },
            onAddAccount = {
                // Keep settings beneath login so back returns here.
                navController.navigate("login") {
                    // Not inclusive, so entries above settings are removed but settings itself
                    // stays.
                    popUpTo("settings")
                }
            },
            onSpeedTest = { navController.navigate("speedtest") },
            onBouquet = { navController.navigate("bouquet") },
            onMultiView = { navController.navigate("multiview") },
            onSignOut = {
                // Drop the whole back stack — back from the login screen has
                // nowhere to return to the signed-in app.
                navController.navigate("login") {
                    // Inclusive also removes the matched entry, leaving login alone on the stack.
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
}
