package com.lanvora.app.vod

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.EpisodesRoute
import com.lanvora.app.MoviesRoute
import com.lanvora.app.SearchRoute
import com.lanvora.app.SeriesRoute
import com.lanvora.app.StandInsRule
import com.lanvora.app.VodDetailRoute
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/**
 * The stand-ins (panel with TMDB, see [StandInsRule]) and the demo account saved as the active one;
 * the compose rule's host activity registered.
 */
class VodRig : ExternalResource() {
    private val standIns = StandInsRule()
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        shadowOf(context.packageManager)
            .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        standIns.before()
        XtreamClient.init(context)
        ChannelsSourceFactory.invalidate()
        runBlocking {
            UserPrefs.get(context).saveCredentials(Credentials(serverUrl = standIns.base, username = "demo", password = "demo"))
        }
    }

    override fun after() = standIns.after()
}

/** Waits (network on IO, looper paused) until [text] is on screen. */
fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(timeoutMillis = 10_000) { waitForIdle(); onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Waits until [text] has left the screen. */
fun ComposeContentTestRule.waitForNoText(text: String) =
    waitUntil(timeoutMillis = 10_000) { waitForIdle(); onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

const val VOD_DETAIL = "vod_detail/{streamId}/{ext}/{title}"
const val PLAYER = "player/{type}/{id}/{ext}/{title}?resume={resume}&series={series}"

/**
 * These screens' routes as MainActivityOnCreateContent registers them. The player's route takes the
 * same arguments but shows nothing, so a test reads where a screen sent it without starting playback.
 */
@Composable
fun VodNavHost(nav: NavHostController, start: String) = NavHost(nav, start) {
    composable("movies") { MoviesRoute(nav).Content(this, it) }
    composable(VOD_DETAIL, listOf(navArgument("streamId") { type = NavType.IntType })) { VodDetailRoute(nav).Content(this, it) }
    composable("series") { SeriesRoute(nav).Content(this, it) }
    EpisodesRoute(nav)
    composable("search") { SearchRoute(nav).Content(this, it) }
    composable(
        PLAYER,
        listOf(
            navArgument("resume") { type = NavType.LongType; defaultValue = 0L },
            navArgument("series") { type = NavType.IntType; defaultValue = 0 },
        ),
    ) {}
}

/** Waits until [nav] shows [route]; returns that entry's arguments. */
fun ComposeContentTestRule.waitForRoute(nav: NavHostController, route: String): Bundle {
    waitUntil(timeoutMillis = 10_000) { waitForIdle(); nav.currentBackStackEntry?.destination?.route == route }
    return nav.currentBackStackEntry!!.arguments!!
}
