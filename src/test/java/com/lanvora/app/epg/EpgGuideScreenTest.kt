package com.lanvora.app.epg

import android.app.Application
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanvora.app.EpgGuideRoute
import com.lanvora.app.channels.LivePanelRule
import com.lanvora.app.channels.has
import com.lanvora.app.channels.waitFor
import com.lanvora.app.ui.epg.EpgGuideViewModel
import com.lanvora.app.ui.theme.PassionTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w960dp-h540dp-land")
class EpgGuideScreenTest {
    /**
     * __all__ makes the guide list every channel rather than one category's.
     */
    @get:Rule(order = 0) val panel = LivePanelRule(lastCategory = "__all__")
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var nav: NavHostController
    private lateinit var back: OnBackPressedDispatcher
    /**
     * Current epoch seconds rounded down to the minute. For example, 12:34:56 becomes the second
     * of 12:34:00.
     */
    private val minute = System.currentTimeMillis() / 60_000 * 60

    @Before fun show() {
        compose.setContent {
            PassionTheme {
                // Kept so a test can press back the way the system does.
                back = LocalOnBackPressedDispatcherOwner.current!!.onBackPressedDispatcher
                nav = rememberNavController()
                NavHost(nav, startDestination = "epg") {
                    composable("epg") { EpgGuideRoute(nav)(this, it) }
                    composable("player/{type}/{streamId}/{ext}/{name}") {}
                }
            }
        }
        compose.waitFor("Techetechete")
    }

    /**
     * Formats epoch seconds as hours and minutes in the JVM's default time zone.
     */
    private fun hhmm(sec: Long) = SimpleDateFormat("HH:mm", Locale.ITALIAN).format(Date(sec * 1000))

    /** Panel times are offsets from the minute of the request: this one or the next. */
    private fun hasSlot(startMin: Int, endMin: Int) = listOf(minute, minute + 60).any {
        // A slot of -10 to 30 starting at 12:34 reads 12:24-13:04; the next minute is also
        // accepted in case the request crossed a minute boundary.
        compose.has("${hhmm(it + startMin * 60)}-${hhmm(it + endMin * 60)}")
    }

    @Test fun listsChannelsWithTheirProgrammesAtTheirTimes() {
        listOf("Rai 1 HD", "Canale 5 HD", "Sport Calcio HD").forEach { assertTrue(it, compose.has(it)) }
        // Techetechete runs from ten minutes before the request's minute to thirty after it.
        assertTrue(hasSlot(-10, 30)) // Techetechete
        assertTrue(compose.has("Inter - Milan"))
        // Inter - Milan runs from minute 20 to minute 130.
        assertTrue(hasSlot(20, 130))
    }

    /**
     * As when the guide is opened after Live TV: with the account and the channel list cached, its
     * first load can run before the view model's constructor returns, when DataStore's reads win their
     * race with the main thread. Guides are opened until one has loaded within its constructor.
     */
    @Test fun openedWithTheChannelsAlreadyLoadedFetchesTheirProgrammes() {
        // A loaded constructor is a race, so new guides are built up to 200 times until one is no
        // longer loading when it returns.
        var guide: EpgGuideViewModel
        var tries = 0
        do {
            compose.waitForIdle()
            guide = EpgGuideViewModel(panel.context as Application)
        } while (guide.state.value.isLoading && ++tries < 200)
        // The load that finished early must still have fetched programmes for stream 101.
        compose.waitUntil(10_000) { compose.waitForIdle(); guide.state.value.epgByChannel.containsKey(101) }
    }

    @Test fun backLeavesTheGuideThroughItsRoute() {
        compose.runOnUiThread { back.onBackPressed() }
        compose.waitForIdle()
        // The route's onBack pops the guide, the only entry here.
        assertNull(nav.currentBackStackEntry)
    }

    @Test fun shiftingTheWindowChangesTheProgrammes() {
        // The forward arrow moves the window on, past Techetechete but still showing Don Matteo.
        compose.onNodeWithText("▶").performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); !compose.has("Techetechete") }
        assertTrue(compose.has("Don Matteo"))
        compose.onNodeWithText("Adesso").performClick()
        compose.waitFor("Techetechete")
    }

    @Test fun selectedProgrammeShowsItsDetails() {
        compose.onNodeWithText("Affari Tuoi").performClick()
        compose.waitFor("Game show dei pacchi.")
        // Selecting Affari Tuoi shows its description without the watch button.
        assertFalse(compose.has("Guarda"))
    }

    @Test fun watchingAnOnAirProgrammeOpensThatChannelsPlayer() {
        compose.onNodeWithText("Techetechete").performClick()
        // Techetechete is on air, so its details offer Guarda, which navigates to the live player
        // for its channel.
        compose.onNodeWithText("Guarda").performClick()
        compose.waitUntil(5_000) { compose.waitForIdle(); nav.currentBackStackEntry?.destination?.route?.startsWith("player") == true }
        val args = nav.currentBackStackEntry!!.arguments!!
        // Techetechete is on stream 101, so the player opens on that channel.
        assertEquals(listOf("live", "101"), listOf(args.getString("type"), args.getString("streamId")))
    }
}
