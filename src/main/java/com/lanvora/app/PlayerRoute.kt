/*
 * Registers one player destination whose path carries type, id, extension and title and whose
 * query carries resume and series, then picks a PlayerScreen setup by type. Live and vod parse the
 * id as an integer, and any other type takes the series branch with a string episode id, a
 * positive-only series id and a next-episode callback. That callback navigates back into this same
 * route and replaces the current player entry. Every branch pops the back stack on back.
 */
package com.lanvora.app

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.lanvora.app.ui.player.MediaType
import com.lanvora.app.ui.player.PlayerScreen

internal fun NavGraphBuilder.PlayerRoute(navController: NavHostController) {
    // resume and series are optional query parameters defaulting to 0L and 0, so a route like
    // "…/Pilot?series=7" with no resume still matches, while ext defaults to "mp4" and title to
    // "".
    composable(
        route = "player/{type}/{id}/{ext}/{title}?resume={resume}&series={series}",
        arguments = listOf(
            navArgument("type")   { type = NavType.StringType },
            navArgument("id")     { type = NavType.StringType },
            navArgument("ext")    { type = NavType.StringType; defaultValue = "mp4" },
            navArgument("title")  { type = NavType.StringType; defaultValue = "" },
            navArgument("resume") { type = NavType.LongType;   defaultValue = 0L },
            navArgument("series") { type = NavType.IntType;    defaultValue = 0 },
        ),
    ) { entry ->
        val type   = entry.arguments?.getString("type")  ?: "live"
        // The id stays a string because series episode ids are strings, and the live and vod
        // branches convert it themselves.
        val idStr  = entry.arguments?.getString("id")    ?: ""
        val ext    = decodeArg(entry.arguments?.getString("ext"), "mp4")
        val title  = decodeArg(entry.arguments?.getString("title"))
        // Resume position (0L when absent)
        val resume = entry.arguments?.getLong("resume") ?: 0L
        // Series id of the episode being played (0 when absent)
        val seriesId = entry.arguments?.getInt("series") ?: 0
        // type is not checked against a fixed set, so any value other than "live" or "vod" lands
        // in the series branch.
        when (type) {
            "live" -> {
                // A non-numeric id such as "abc" becomes stream id 0.
                val streamId = idStr.toIntOrNull() ?: 0
                PlayerScreen(
                    mediaType = MediaType.LIVE,
                    streamId = streamId,
                    title = title,
                    onBack = remember(navController) { { navController.popBackStack() } },
                )
            }
            "vod" -> {
                val streamId = idStr.toIntOrNull() ?: 0
                PlayerScreen(
                    mediaType = MediaType.VOD,
                    vodId = streamId,
                    vodExt = ext,
                    // Pass resume position to PlayerScreen
                    resume = resume,
                    title = title,
                    onBack = remember(navController) { { navController.popBackStack() } },
                )
            }
            else -> { // "series"
                val episodeId  = decodeArg(idStr, idStr)   // series episodeId is the string ID
                // Only a positive series id is passed on
                val epSeriesId = seriesId.takeIf { it > 0 }
                // The next-episode route omits resume, so the next episode gets the default 0L,
                // and it carries seriesId unchanged so a chain of episodes keeps the same series.
                val onNextEpisode = remember(navController, seriesId) {
                    { nextEpId: String, nextEpExt: String, nextEpTitle: String ->
                        navController.navigate(
                            "player/series/" +
                            java.net.URLEncoder.encode(nextEpId, "UTF-8") + "/" +
                            java.net.URLEncoder.encode(nextEpExt, "UTF-8") + "/" +
                            java.net.URLEncoder.encode(nextEpTitle, "UTF-8") +
                            "?series=$seriesId",
                        ) {
                            // Replace the player entry in the back stack so entries don't pile up
                            popUpTo("player/{type}/{id}/{ext}/{title}?resume={resume}&series={series}") {
                                // inclusive also removes the current player entry, so playing
                                // three episodes in a row leaves one player entry above the
                                // episodes screen instead of three.
                                inclusive = true
                            }
                        }
                    }
                }
                PlayerScreen(
                    mediaType = MediaType.SERIES,
                    seriesEpisodeId = episodeId,
                    seriesExt = ext,
                    // Pass resume position to PlayerScreen
                    resume = resume,
                    title = title,
                    seriesId = epSeriesId,
                    onNextEpisode = onNextEpisode,
                    onBack = remember(navController) { { navController.popBackStack() } },
                )
            }
        }
    }
}
