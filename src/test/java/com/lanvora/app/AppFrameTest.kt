/*
 * Robolectric test that composes the app logo inside PassionTheme under a plain Application. It
 * checks that the app name resource reads LanvoRa and that a node with the text PASSION is
 * displayed.
 */
package com.lanvora.app

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.ui.common.LanvoRaLogo
import com.lanvora.app.ui.theme.PassionTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AppFrameTest {
    // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        // Runs before the compose rule because of rule order 0 versus 1. It registers
        // ComponentActivity with the shadow package manager so the compose rule can launch it.
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<android.content.Context>().packageManager)
                .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()

    @Test
    fun themedLogoShowsAndResourcesKeepTheirIds() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals("LanvoRa", context.getString(R.string.app_name))
        // setContent relies on the activity registered above; the assertion below then looks up
        // the logo by its text.
        compose.setContent { PassionTheme { LanvoRaLogo() } }
        compose.onNodeWithText("PASSION").assertIsDisplayed()
    }
}
