package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.search.SearchScreen
import java.net.URLEncoder

/** Search across VOD, series and live. Any match dispatches to the
 *  right place (movie -> detail screen, series -> episode browser, live -> player). */
class SearchRoute(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val goBack = remember(navController) { { navController.popBackStack(); Unit } }
        // Live result: play the channel directly via the player route.
        val onLiveClick = remember(navController) {
            { streamId: Int, name: String ->
                val enc = URLEncoder.encode(name, "UTF-8")
                // Live results carry no extension, so a fixed mp4 fills the ext segment the player
                // route expects. launchSingleTop stops repeated taps from stacking players.
                navController.navigate("player/live/$streamId/mp4/$enc") { launchSingleTop = true }
            }
        }
        // VOD result: open the movie detail screen (same route MoviesRoute uses).
        val openVod = remember(navController) {
            { streamId: Int, ext: String, name: String ->
                val enc = URLEncoder.encode(name, "UTF-8")
                // The ext is encoded as well, so a '/' in it cannot add a path segment.
                val encExt = URLEncoder.encode(ext, "UTF-8")
                // Must match the vod_detail path that MoviesRoute builds, including segment order
                // and encoding.
                navController.navigate("vod_detail/$streamId/$encExt/$enc")
            }
        }
        // Series result: drill into episodes (same route SeriesRoute uses).
        val openSeries = remember(navController) {
            { seriesId: Int, name: String ->
                navController.navigate("episodes/$seriesId/${URLEncoder.encode(name, "UTF-8")}")
            }
        }
        SearchScreen(onBack = goBack, onPlayLive = onLiveClick,
                     onMovieDetail = openVod, onSeriesDetail = openSeries)
    }
}
