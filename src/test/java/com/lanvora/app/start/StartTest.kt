package com.lanvora.app.start

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.MainActivity
import com.lanvora.app.StandInsRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** MainActivity started as the launcher starts it, against the panel stand-in. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    // Effects run on a standard test dispatcher, so a coroutine resuming from DataStore's IO thread
    // continues on the main thread as on a device (the default unconfined one stays on IO).
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val context get() = ApplicationProvider.getApplicationContext<Context>()

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test fun launchShowsSplashThenLogin() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use {
            assertTrue(shown("PASSION") && !shown("Scegli come accedere"))
            compose.waitUntil(10_000) { shown("Scegli come accedere") }
        }
    }

    @Test fun deepLinkWhileLoggedOutStaysPending() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("lanvora://player/live/201/mp4/Sport")).setPackage(context.packageName)
        ActivityScenario.launch<MainActivity>(link).use { scenario ->
            compose.waitUntil(10_000) { shown("Scegli come accedere") }
            scenario.onActivity { assertEquals("player/live/201/mp4/Sport", it.pendingDeepLink) }
        }
    }
}
