/*
 * Registers the episodes destination: it reads the series id and title from the back stack entry,
 * then gives EpisodesScreen a remembered play callback that builds a player route and a back
 * callback that pops the stack.
 */
package com.lanvora.app

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvora.app.ui.series.EpisodesScreen

/**
 * Episodes screen route.
 * On play: navigates to player/series/{episodeId}/{ext}/{title}, adding the resume
 * position (when positive) and the series id as query parameters.
 */
internal fun NavGraphBuilder.EpisodesRoute(navController: NavHostController) {
    // seriesId is declared IntType, so a non-numeric segment does not match this route, and a
    // missing arguments bundle falls back to 0.
    composable(
        route = "episodes/{seriesId}/{title}",
        arguments = listOf(
            navArgument("seriesId") { type = NavType.IntType },
            navArgument("title") { type = NavType.StringType },
        ),
    ) { entry ->
        val seriesId = entry.arguments?.getInt("seriesId") ?: 0
        val title = decodeArg(entry.arguments?.getString("title"))
        // Keyed on seriesId and navController, so the lambda is rebuilt only when the series
        // changes, and every player route it builds embeds that seriesId.
        val onPlay = remember(seriesId, navController) {
            { episodeId: String, ext: String, epTitle: String, resume: Long ->
                val encodedEpisodeId = java.net.URLEncoder.encode(episodeId, "UTF-8")
                val encodedExt       = java.net.URLEncoder.encode(ext, "UTF-8")
                val encodedEpTitle   = java.net.URLEncoder.encode(epTitle, "UTF-8")
                // Include resume position as query param so PlayerScreen can seek
                val resumeQ = if (resume > 0L) "?resume=$resume&series=$seriesId" else "?series=$seriesId"
                // For example, series 7 with episode "42", ext "mkv", title "Pilot" and resume 0
                // gives player/series/42/mkv/Pilot?series=7, and launchSingleTop keeps a second
                // player copy off the top of the stack.
                navController.navigate("player/series/$encodedEpisodeId/$encodedExt/$encodedEpTitle$resumeQ") {
                    launchSingleTop = true
                }
            }
        }
        val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
        EpisodesScreen(
            seriesId = seriesId,
            seriesTitle = title,
            onPlay = onPlay,
            onBack = onBack,
        )
    }
}
