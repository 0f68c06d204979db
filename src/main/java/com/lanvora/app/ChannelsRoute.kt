/*
 * Shows the channels screen and turns its play and back callbacks into navigation calls.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.channels.ChannelsScreen
import java.net.URLEncoder

class ChannelsRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The name is URL-encoded so a slash in it cannot split the player route, and
        // launchSingleTop stops a repeated tap from stacking a second copy of that route on top.
        ChannelsScreen(
            onPlay = { id, name ->
                navController.navigate(
                    "player/live/$id/mp4/${URLEncoder.encode(name, "UTF-8")}",
                ) { launchSingleTop = true }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
