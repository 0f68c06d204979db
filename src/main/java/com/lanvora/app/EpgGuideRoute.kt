package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.epg.EpgGuideScreen
import java.net.URLEncoder

/**
 * The Program Guide / EPG grid. Tuning a channel opens the live player,
 * reusing an existing player entry on top of the stack.
 */
internal class EpgGuideRoute(
    private val navController: NavHostController,
) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Live streams always use the "mp4" extension segment; launchSingleTop avoids stacking a
        // second player above an identical one.
        EpgGuideScreen(
            onBack = { navController.popBackStack() },
            onPlayChannel = { streamId: Int, name: String ->
                navController.navigate(
                    "player/live/$streamId/mp4/${URLEncoder.encode(name, "UTF-8")}",
                ) { launchSingleTop = true }
            },
        )
    }
}
