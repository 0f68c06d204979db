package com.lanvora.app

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.lanvora.app.ui.home.ContinueWatchItem
import com.lanvora.app.ui.home.FeaturedFilm
import com.lanvora.app.ui.home.HomeScreen

/**
 * Home screen route — wires the HomeScreen callbacks to navController navigation
 * (channels, movies, series, epg, multiview, settings, speedtest, search,
 * detail screens and continue-watching lists).
 */
internal fun NavGraphBuilder.HomeRoute(navController: NavHostController) {
    composable(Routes.HOME) {
        // Stable references per nav-graph scope — use navController.navigate (not popBackStack)
        // so the back stack is intact going to detail screens
        val onChannels = remember(navController) { { navController.navigate("channels") } }
        // Each callback is remembered on navController. HomeScreen then receives the same lambda
        // instances across recompositions instead of new ones each time.
        val onMovies   = remember(navController) { { navController.navigate("movies") } }
        val onSeries   = remember(navController) { { navController.navigate("series") } }
        val onEpg      = remember(navController) { { navController.navigate("epg") } }
        val onMultiview = remember(navController) { { navController.navigate("multiview") } }
        val onSettings = remember(navController) { { navController.navigate("settings") } }
        val onSpeedtest = remember(navController) { { navController.navigate("speedtest") } }

        // Tap on continue watching row item → detail screen
        val onContinueWatchClick = remember(navController) {
            { item: ContinueWatchItem ->
                val encodedTitle = java.net.URLEncoder.encode(item.title, "UTF-8")
                // Title and extension are encoded but streamId is inserted as-is. A title such as
                // "Tom & Jerry: 2/2" becomes "Tom+%26+Jerry%3A+2%2F2", so it stays one path
                // segment.
                val encodedExt   = java.net.URLEncoder.encode(item.extension, "UTF-8")
                navController.navigate("vod_detail/${item.streamId}/$encodedExt/$encodedTitle")
            }
        }

        // Featured film tap → detail screen
        val onFeaturedClick = remember(navController) {
            { feat: FeaturedFilm ->
                val encodedTitle = java.net.URLEncoder.encode(feat.title, "UTF-8")
                val encodedExt   = java.net.URLEncoder.encode(feat.extension, "UTF-8")
                // This is the same path shape as the continue-watching click, so both open one
                // detail route.
                navController.navigate("vod_detail/${feat.streamId}/$encodedExt/$encodedTitle")
            }
        }

        // Search navigates to the "search" route
        val onSearch = remember(navController) { { navController.navigate("search") } }
        // Continue-watching shelves → full lists
        val onContinueMovies = remember(navController) {
            { navController.navigate("continue/movies") }
        }
        val onContinueSeries = remember(navController) {
            { navController.navigate("continue/series") }
        }
        // Series tap → episodes screen
        val onEpisodesClick = remember(navController) {
            { seriesId: Int, seriesTitle: String ->
                val encodedTitle = java.net.URLEncoder.encode(seriesTitle, "UTF-8")
                // seriesId fills the IntType segment of the episodes route, and the encoded title
                // fills its string segment.
                navController.navigate("episodes/$seriesId/$encodedTitle")
            }
        }

        // HomeScreen gets callbacks only. All route strings stay in this file.
        HomeScreen(
            onChannels            = onChannels,
            onMovies              = onMovies,
            onSeries              = onSeries,
            onEpg                 = onEpg,
            onMultiview           = onMultiview,
            onSettings            = onSettings,
            onSpeedtest           = onSpeedtest,
            onContinueWatchClick  = onContinueWatchClick,
            onFeaturedClick       = onFeaturedClick,
            onSearch              = onSearch,
            onContinueMovies      = onContinueMovies,
            onContinueSeries      = onContinueSeries,
            onEpisodesClick       = onEpisodesClick,
        )
    }
}
