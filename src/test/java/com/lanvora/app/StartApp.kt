package com.lanvora.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (not part of the default test run): the panel stand-in and the update host
 * running, `lanvora.hosts` pointing at them, MainActivity launched by its launcher intent, or by
 * `-Dstart.link=lanvora://...`; `-Dstart.account=user:password` saves that Xtream account on the
 * stand-in first. Once the splash is over it prints the texts on screen and writes target/start.png.
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    @get:Rule(order = 0) val standIns = StandInsRule()
    // Effects run on a standard test dispatcher, so a coroutine resuming from DataStore's IO thread
    // continues on the main thread as on a device (the default unconfined one stays on IO).
    @get:Rule(order = 1) val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val hasText = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)

    private fun texts() = compose.onAllNodes(hasText, useUnmergedTree = true).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

    @Test fun start() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        System.getProperty("start.account")?.takeIf { it.contains(':') }?.let {
            val creds = Credentials(serverUrl = standIns.base + "/", username = it.substringBefore(':'), password = it.substringAfter(':'))
            runBlocking { UserPrefs.get(context).saveCredentials(creds) }
        }
        val link = System.getProperty("start.link").orEmpty()
        val intent = if (link.isBlank()) context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(context.packageName)
        println("panel stand-in: ${standIns.base}; launching $intent")
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            // The splash shows only the logo's two words.
            compose.waitUntil(10_000) { texts().any { it != "PASSION" && it != "STB" } }
            // Time for what the screen loads from the stand-in: until its texts hold for 2 s (15 s at most).
            var shown = texts()
            var still = 0
            for (i in 0 until 30) {
                Thread.sleep(500); compose.mainClock.advanceTimeBy(500)
                val now = texts()
                still = if (now == shown) still + 1 else 0
                shown = now
                if (still == 4) break
            }
            println("---- on screen ----")
            texts().forEach(::println)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val out = File("target/start.png").absoluteFile
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- picture: $out")
            }
        }
    }
}
