/*
 * Builds the movie-browser destination. MoviesScreen gets two callbacks: one opens the vod_detail
 * route with the stream id, extension and name as path segments, and one pops the back stack. Both
 * are remembered per navController, so recomposition does not hand the screen new lambdas.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.movies.MoviesScreen
import java.net.URLEncoder

/** Movies browser destination. Owns its nav-controller lambdas. */
class MoviesRoute(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val openVod = remember(navController) {
            { streamId: Int, ext: String, name: String ->
                val encodedName = URLEncoder.encode(name, "UTF-8")
                // Encoding keeps characters such as '/' or spaces inside a single segment; e.g.
                // "A/B Movie" becomes "A%2FB+Movie".
                val encodedExt = URLEncoder.encode(ext, "UTF-8")
                navController.navigate("vod_detail/$streamId/$encodedExt/$encodedName")
            }
        }
        // popBackStack returns Boolean; the trailing Unit gives onBack the type () -> Unit.
        val goBack = remember(navController) { { navController.popBackStack(); Unit } }
        MoviesScreen(onVodClick = openVod, onBack = goBack)
    }
}
