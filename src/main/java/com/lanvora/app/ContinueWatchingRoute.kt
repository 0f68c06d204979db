/*
 * Shows Continue Watching for the entry's kind argument and turns each play request into a player
 * route. It URL-encodes the id, extension and title as path segments and passes the resume
 * position as a query parameter.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.continuewatching.ContinueKind
import com.lanvora.app.ui.continuewatching.ContinueWatchingScreen
import com.lanvora.app.ui.continuewatching.PlaybackTarget
import java.net.URLEncoder

/** Continue Watching: a row tap opens the player at the saved resume position. */
internal class ContinueWatchingRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing argument and any value other than "series" both give MOVIES; for example, "tv"
        // gives MOVIES.
        val kind = when (entry.arguments?.getString("kind") ?: "movies") {
            "series" -> ContinueKind.SERIES
            else -> ContinueKind.MOVIES
        }
        ContinueWatchingScreen(
            kind = kind,
            onPlay = { target: PlaybackTarget ->
                val id = URLEncoder.encode(target.id, "UTF-8")
                val ext = URLEncoder.encode(target.extension, "UTF-8")
                val title = URLEncoder.encode(target.title, "UTF-8")
                if (target.isSeries) {
                    // Series routes also carry the series id, so resumeMs 90000 with seriesId 12
                    // becomes ?resume=90000&series=12.
                    val extra = listOf("resume=${target.resumeMs}") +
                        listOf("series=${target.seriesId}")
                    navController.navigate("player/series/$id/$ext/$title?${extra.joinToString("&")}")
                } else {
                    // Movie routes carry only the resume query parameter.
                    navController.navigate("player/vod/$id/$ext/$title?resume=${target.resumeMs}")
                }
            },
            onBack = { navController.popBackStack() },
        )
    }
}
