/*
 * Renders the home screen inside the app theme under Robolectric, on a wide 960×540 dp window.
 * Each navigation callback appends a tag to a shared list, so the tests can assert which
 * destinations were opened and in what order. The rules run in order: first the host activity is
 * registered, then StandInsRule supplies the base URL the saved credentials point at, then the
 * compose rule starts. Each test saves an account in UserPrefs before setting content. It then
 * waits with long timeouts for text that comes from panel replies, clicks, and compares the
 * recorded tags.
 */
package com.lanvora.app.home

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.StandInsRule
import com.lanvora.app.data.db.ResumeRepository
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.home.HomeScreen
import com.lanvora.app.ui.theme.PassionTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** HomeScreen with its real HomeViewModel against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class HomeScreenTest {
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        override fun before() {
            shadowOf(context.packageManager)
                .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        }
    }
    /**
     * Supplies base, the URL every account saved here points at. Order 1 puts it after the
     * activity registration and before any content is composed.
     */
    @get:Rule(order = 1) val standIns = StandInsRule()
    @get:Rule(order = 2) val compose = createComposeRule()

    /**
     * Tags recorded by the HomeScreen callbacks, in click order. JUnit 4 creates a new test
     * instance per method, so every test starts with an empty list.
     */
    private val opened = mutableListOf<String>()

    /**
     * runBlocking makes sure the credentials are stored before setContent starts composing. The
     * username doubles as the password.
     */
    private fun saveXtreamAccount(user: String) = runBlocking {
        UserPrefs.get(context).saveCredentials(Credentials(serverUrl = standIns.base, username = user, password = user))
    }

    /**
     * With a null user nothing is saved, and the screen composes with whichever account is already
     * stored, as the Stalker test needs.
     */
    private fun showHomeFor(user: String?) {
        user?.let { saveXtreamAccount(it) }
        compose.setContent {
            PassionTheme {
                // Each callback records a tag built from what it receives. For example, a featured
                // movie with streamId 1004 and extension mp4 becomes vod_detail:1004:mp4.
                HomeScreen(
                    onChannels = { opened += "channels" }, onMovies = { opened += "movies" },
                    onSeries = { opened += "series" }, onEpg = { opened += "epg" },
                    onMultiview = { opened += "multiview" }, onSettings = { opened += "settings" },
                    onSpeedtest = { opened += "speedtest" },
                    onContinueWatchClick = { opened += "continue:${it.streamId}" },
                    onFeaturedClick = { opened += "vod_detail:${it.streamId}:${it.extension}" },
                    onSearch = { opened += "search" },
                    onContinueMovies = { opened += "continue/movies" }, onContinueSeries = { opened += "continue/series" },
                    onEpisodesClick = { id, title -> opened += "episodes:$id:$title" },
                )
            }
        }
    }

    // Cards below the fold are pressed through their click action.
    private fun SemanticsNodeInteraction.click() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Polls for up to 30 s and calls waitForIdle on each try so pending work runs. The match is by
     * substring, so text inside a longer label also counts.
     */
    private fun waitForText(text: String) = compose.waitUntil(timeoutMillis = 30_000) {
        compose.waitForIdle()
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun demoAccountRecentTitlesAndTiles() {
        showHomeFor("demo")
        // exp_date is one year after the panel started: 364 full days left, or 365 when the app's
        // clock (Robolectric's) runs behind the panel's.
        val expiry = SimpleDateFormat("dd MMMM yyyy", Locale.ITALIAN).format(Date(System.currentTimeMillis() + 8760L * 3_600_000))
        // matches needs the whole string, so the date and the day count must both sit in the same
        // text, for example "Scadenza: <date> · 364 giorni".
        val days = Regex("Scadenza: $expiry · 36[45] giorni")
        // A node can hold several texts, so every text of every node containing "Scadenza:" is
        // tried against the pattern.
        compose.waitUntil(timeoutMillis = 30_000) {
            compose.onAllNodesWithText("Scadenza:", substring = true).fetchSemanticsNodes()
                .any { node -> node.config[SemanticsProperties.Text].any { days.matches(it.text) } }
        }
        compose.onNodeWithText("demo").assertExists()
        compose.onNodeWithText("Connessioni 0/4").assertExists()

        // The recent-movies shelf and the series title are awaited one after the other before any
        // click, so that all four targets exist.
        waitForText("Film aggiunti di recente")
        waitForText("Dark")
        compose.onNodeWithText("Quo vado?").click()
        // "Dark" can match more than one node, so the first one is clicked. Its tag is expected to
        // be episodes:503:Dark.
        compose.onAllNodesWithText("Dark").onFirst().click()
        compose.onNodeWithText("Multiview").click()
        compose.onNodeWithText("Film").click()
        // runOnIdle lets the click callbacks finish before the comparison. The list must match
        // exactly, in click order.
        compose.runOnIdle {
            assertEquals(listOf("vod_detail:1004:mp4", "episodes:503:Dark", "multiview", "movies"), opened)
        }
    }

    @Test fun accountNearExpiryWarnsAndHasNoMultiview() {
        showHomeFor("soon")
        // The "soon" account is expected to show a two-day expiry warning, a limit of one
        // connection, and no Multiview tile.
        waitForText("Abbonamento in scadenza: 2 giorni")
        compose.onNodeWithText("Connessioni 0/1").assertExists()
        compose.onNodeWithText("Multiview").assertDoesNotExist()
    }

    @Test fun stalkerAccountFinishesLoading() {
        val mac = "00:1A:79:12:34:56"
        runBlocking {
            UserPrefs.get(context).saveCredentials(Credentials(authMode = Credentials.AUTH_STALKER, serverUrl = standIns.base, username = mac, password = ""))
        }
        // null keeps the Stalker credentials saved just above as the active account.
        showHomeFor(null)
        waitForText(mac)
        // Done once no indeterminate progress indicator is left on screen, meaning loading has
        // finished.
        compose.waitUntil(timeoutMillis = 30_000) {
            compose.waitForIdle()
            compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty()
        }
    }

    @Test fun startedMovieFillsContinueRowAndShelf() {
        saveXtreamAccount("demo")
        // The entry is keyed vod:1002, with 600,000 ms watched of 8,880,000 ms. The test then
        // expects one started movie, shown as "Film iniziati · 1".
        runBlocking { ResumeRepository.get(context).savePosition("vod:1002", "vod", "1002", 600_000, 8_880_000, "Inception") }
        showHomeFor("demo")
        waitForText("Continua a guardare")
        // Clicking the shelf entry must record only continue/movies, not a tag for the single
        // title.
        compose.onNodeWithText("Film iniziati · 1").click()
        compose.runOnIdle { assertEquals(listOf("continue/movies"), opened) }
    }
}
