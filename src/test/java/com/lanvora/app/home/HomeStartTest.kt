package com.lanvora.app.home

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.MainActivity
import com.lanvora.app.StandInsRule
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Saves an Xtream account on the panel stand-in as a login does. */
fun saveXtreamAccount(base: String, user: String) = runBlocking {
    UserPrefs.get(ApplicationProvider.getApplicationContext())
        .saveCredentials(Credentials(serverUrl = base, username = user, password = user))
}

/** MainActivity started with a saved account lands on home through HomeRoute. */
@RunWith(RobolectricTestRunner::class)
class HomeStartTest {
    @get:Rule(order = 0) val standIns = StandInsRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test fun startWithSavedAccountOpensHome() {
        saveXtreamAccount(standIns.base, "demo")
        val context = ApplicationProvider.getApplicationContext<Context>()
        ActivityScenario.launch<MainActivity>(context.packageManager.getLaunchIntentForPackage(context.packageName)!!).use {
            compose.waitUntil(30_000) { compose.onAllNodesWithText("Film aggiunti di recente").fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
