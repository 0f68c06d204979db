/*
 * Builds the movie detail destination from the back-stack entry's streamId, ext and title
 * arguments. It shows VodDetailScreen and turns a play request into a player/vod route. Title and
 * extension are decoded on the way in and URL-encoded again for the player path, which can also
 * carry a resume query.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.detail.VodDetailScreen
import java.net.URLEncoder

/** VOD detail: reads streamId, ext and title from the route; playing opens the
 *  player, with a resume position when one is given. */
class VodDetailRoute(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // With no arguments or no streamId key, the id falls back to 0.
        val streamId = entry.arguments?.getInt("streamId") ?: 0
        // Unlike the title call, this decodeArg call passes "mp4" as a second argument.
        val ext = decodeArg(entry.arguments?.getString("ext"), "mp4")
        val title = decodeArg(entry.arguments?.getString("title"))
        // Keying on the arguments too rebuilds the lambda when they change, so play never
        // navigates with stale values.
        val playVod = remember(navController, streamId, ext, title) {
            { resumePos: Long ->
                val enc = URLEncoder.encode(title, "UTF-8")
                val encExt = URLEncoder.encode(ext, "UTF-8")
                // Only a positive position adds the query: 90000 gives "?resume=90000", while 0 or
                // less gives no query.
                val resume = if (resumePos > 0) "?resume=$resumePos" else ""
                navController.navigate("player/vod/$streamId/$encExt/$enc$resume") {
                    // launchSingleTop skips pushing a second copy when that player route is
                    // already on top.
                    launchSingleTop = true
                }
            }
        }
        val goBack = remember(navController) { { navController.popBackStack(); Unit } }
        // orEmpty ensures the screen always receives non-null title and extension strings.
        VodDetailScreen(
            streamId = streamId, title = title.orEmpty(), extension = ext.orEmpty(),
            onPlay = playVod, onBack = goBack,
        )
    }
}
