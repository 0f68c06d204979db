package com.lanvora.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
        val context = activity
        val prefs = UserPrefs.get(context)

        // Saved session; the launch routing below re-runs whenever it changes.
        val creds by prefs.credentialsFlow.collectAsStateWithLifecycle(initialValue = null)
        // Keyed on the pending deep link so the routing effect re-runs when a
        // new one is stored on the activity.
        val pendingLinkForEffect = activity.pendingDeepLink

        // Re-runs whenever the credentials or the pending deep link change.
        LaunchedEffect(pendingLinkForEffect, creds) {
            // Changing either key cancels the running routing coroutine and starts a new one, so
            // routing always acts on the latest credentials and deep link.
            routeOnLaunch(activity, navController, creds)
        }

        // Start-time navigation, tied to the lifetime of this nav controller.
        LaunchedEffect(navController) { navigateOnStart(navController) }

        // Routes are matched as literal strings, so every navigate() call must build one of the
        // patterns below exactly.
        NavHost(navController = navController, startDestination = "splash") {
            composable("splash") {
                SplashScreen(prefs = prefs, navController = navController)
            }
            composable("login") {
                LoginScreen(navController = navController)
            }
            composable("home") {
                HomeScreen(navController = navController)
            }
            // kind is a required path segment, so a bare "continue" matches no destination.
            composable(
                route = "continue/{kind}",
                arguments = listOf(navArgument("kind") { type = NavType.StringType }),
            ) { ContinueScreen(navController = navController) }
            composable("epg") {
                EpgScreen(navController = navController)
            }
            composable("multiview") {
                MultiviewScreen(navController = navController)
            }
            composable("settings") {
                SettingsScreen(navController = navController)
            }
            composable("bouquet") {
                BouquetScreen(navController = navController)
            }
            composable("speedtest") {
                SpeedTestScreen(navController = navController)
            }
            composable("channels") {
                ChannelsScreen(navController = navController)
            }
            composable("movies") {
                MoviesScreen(navController = navController)
            }
            // Every segment is required, and a streamId that isn't an integer won't match. A title
            // containing "/" must be URL-encoded, or it splits into extra segments.
            composable(
                route = "vod_detail/{streamId}/{ext}/{title}",
                arguments = listOf(
                    navArgument("streamId") { type = NavType.IntType },
                    navArgument("ext") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                ),
            ) { VodDetailScreen(navController = navController) }
            composable("search") {
                SearchScreen(navController = navController)
            }
            composable("series") {
                SeriesScreen(navController = navController)
            }
            composable(
                route = "episodes/{seriesId}/{title}",
                arguments = listOf(
                    navArgument("seriesId") { type = NavType.IntType },
                    navArgument("title") { type = NavType.StringType },
                ),
            ) { EpisodesScreen(navController = navController) }
            // Path arguments are required, while resume and series are optional query parameters.
            // A route without the query part still matches and gets resume 0 and series 0.
            composable(
                route = "player/{type}/{id}/{ext}/{title}?resume={resume}&series={series}",
                arguments = listOf(
                    navArgument("type") { type = NavType.StringType },
                    navArgument("id") { type = NavType.StringType },
                    navArgument("ext") { type = NavType.StringType },
                    navArgument("title") { type = NavType.StringType },
                    navArgument("resume") {
                        type = NavType.LongType
                        defaultValue = 0L
                    },
                    navArgument("series") {
                        type = NavType.IntType
                        defaultValue = 0
                    },
                ),
            ) { PlayerScreen(navController = navController) }
        }
    }
}
