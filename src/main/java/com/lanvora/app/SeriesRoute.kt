/*
 * Builds the series-browser destination. Picking a series navigates to the episodes route with the
 * series id and URL-encoded name, and back pops the stack. Both callbacks are remembered per
 * navController.
 */
package com.lanvora.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanvora.app.ui.series.SeriesScreen
import java.net.URLEncoder

/** Series browser destination. */
class SeriesRoute(private val navController: NavHostController) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The name is encoded so it stays one path segment; e.g. "Q&A/1" becomes "Q%26A%2F1".
        val openSeries = remember(navController) {
            { seriesId: Int, name: String ->
                navController.navigate("episodes/$seriesId/${URLEncoder.encode(name, "UTF-8")}")
            }
        }
        // The trailing Unit discards popBackStack's Boolean so the lambda fits onBack.
        val goBack = remember(navController) { { navController.popBackStack(); Unit } }
        SeriesScreen(onSeriesClick = openSeries, onBack = goBack)
    }
}
