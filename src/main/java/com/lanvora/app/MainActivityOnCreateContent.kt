package com.lanvora.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanvora.app.data.prefs.UserPrefs

/**
 * The Compose content of [MainActivity]: the nav graph starting at the splash
 * screen, plus the effects that route the user on launch.
 */
internal class MainActivityOnCreateContent(private val activity: MainActivity) {

    @Composable
    operator fun invoke() {
        // Remembered, so recomposition keeps the same back stack.
        val navController = rememberNavController()
        val prefs = UserPrefs.get(activity)

        // Saved session; the launch routing below re-runs whenever it changes.
        val creds = prefs.credentialsFlow.collectAsStateWithLifecycle(initialValue = null)
        // Keyed on the pending deep link so the routing effect re-runs when a
        // new one is stored on the activity.
        val pendingLinkForEffect = activity.pendingDeepLink

        // Re-runs whenever the credentials or the pending deep link change.
        LaunchedEffect(pendingLinkForEffect, creds.value) {
            // Changing either key cancels the running routing coroutine and starts a new one, so
            // routing always acts on the latest credentials and deep link.
            activity.navigatePendingDeepLink(navController, creds)
        }

        // Start-time navigation, tied to the lifetime of this nav controller.
        LaunchedEffect(navController) { collectBackStackRoutes(navController) }

        // Routes are matched as literal strings, so every navigate() call must build one of the
        // patterns below exactly.
        NavHost(navController = navController, startDestination = "splash") {
            composable("splash") { SplashRoute(prefs, navController)(this, it) }
            composable("login") { LoginRoute(navController).Content(this, it) }
            HomeRoute(navController)
            composable("settings") { SettingsRoute(navController)(this, it) }
            composable("bouquet") { BouquetRoute(navController)(this, it) }
            composable("speedtest") { SpeedtestRoute(navController)(this, it) }
            composable("channels") { ChannelsRoute(navController)(this, it) }
            composable("multiview") { MultiViewRoute(navController)(this, it) }
            composable("epg") { EpgGuideRoute(navController)(this, it) }
            composable("movies") { MoviesRoute(navController).Content(this, it) }
            // Every segment is required, and a streamId that isn't an integer won't match. A title
            // containing "/" must be URL-encoded, or it splits into extra segments.
            composable(
                route = "vod_detail/{streamId}/{ext}/{title}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.IntType },
                    navArgument("ext") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                ),
            ) { VodDetailRoute(navController).Content(this, it) }
            composable("series") { SeriesRoute(navController).Content(this, it) }
            EpisodesRoute(navController)
            composable("search") { SearchRoute(navController).Content(this, it) }
            PlayerRoute(navController)
            // kind is a required path segment ("movies" or "series"), so a bare "continue" matches nothing.
            composable(
                route = "continue/{kind}",
                arguments = listOf(navArgument("kind") { type = NavType.StringType }),
            ) { ContinueWatchingRoute(navController)(this, it) }
        }
    }
}
