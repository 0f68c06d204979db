/*
 * Renders the bouquet editor as a navigation destination, wiring its back action to the shared
 * controller.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.bouquet.BouquetScreen

/** Bouquet editor. */
internal class BouquetRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops one entry, returning to whichever screen pushed the editor.
        BouquetScreen(onBack = { navController.popBackStack() })
    }
}
