/*
 * Drives the speed-test screen with its real view model against a local panel server that also
 * mounts the speed-test handlers, and routes named hosts through the "lanvora.hosts" system
 * property. Each test calls show, which starts the server, rewrites the host map, builds the view
 * model and sets the compose content. waitUntil then pumps the paused main looper until a
 * condition holds, the phase turns ERROR, or 60 seconds pass. stop cancels the view model's scope,
 * clears the property and stops the server after every test, so neither the property nor the
 * server carries into the next test.
 */
package com.lanvora.app.speedtest

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.ui.speedtest.SpeedtestScreen
import com.lanvora.app.ui.speedtest.SpeedtestState.Phase
import com.lanvora.app.ui.speedtest.SpeedtestViewModel
import com.lanvora.stubs.panel.PanelServer
import com.lanvora.stubs.speedtest.SpeedtestStubs
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeedtestScreenTest {
    // The compose rule hosts its content in ComponentActivity, which only ui-test-manifest declares.
    @get:Rule(order = 0) val hostActivity = object : ExternalResource() {
        // Runs before the compose rule (order 0), so the host activity is registered when
        // createComposeRule launches it; addActivityIfNotPresent makes the repeat registration in
        // later tests harmless.
        override fun before() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>().packageManager)
                .addActivityIfNotPresent(ComponentName("com.lanvora.app", ComponentActivity::class.java.name))
        }
    }
    @get:Rule(order = 1) val compose = createComposeRule()
    /**
     * Assigned only in show, so every test must call show before the After method runs, or stop
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var vm: SpeedtestViewModel

    @After fun stop() {
        // The view model's coroutines are cancelled before the server they talk to is stopped.
        vm.viewModelScope.cancel()
        System.clearProperty("lanvora.hosts")
        PanelServer.stop()
    }

    /** The three hosts go to the stand-ins, those in [down] to a closed port; the screen starts the test. */
    private fun show(vararg down: String) {
        // The extra handlers are mounted beside the panel's own, and the returned base URL is what
        // SpeedtestStubs.hosts builds the host map from.
        val base = PanelServer.start(extra = SpeedtestStubs.handlers)
        // Binding port 0 gets a free port from the OS, and use closes the socket at once, so
        // nothing listens there and connections to it are refused.
        val closed = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        System.setProperty("lanvora.hosts", SpeedtestStubs.hosts(base).split(',').joinToString(",") {
            // substringBefore returns the whole entry when it has no '=', so such an entry is
            // compared to down as a whole.
            val host = it.substringBefore('=')
            if (host in down) "$host=$closed" else it
        })
        // Built after the property is set, so anything the view model reads from it while it is
        // being constructed sees the rewritten map.
        vm = SpeedtestViewModel(ApplicationProvider.getApplicationContext())
        compose.setContent { SpeedtestScreen(onBack = {}, model = vm) }
    }

    private fun waitUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        // Stopping on Phase.ERROR returns a failed run at once, so the caller's assertion reports
        // it instead of the loop waiting out the deadline.
        while (!done() && vm.state.value.phase != Phase.ERROR && System.currentTimeMillis() < deadline) {
            // The Robolectric main looper is paused. idleFor advances its clock 100 ms and runs
            // what is due, and the real 20 ms sleep gives IO threads wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        // Lets compose recompose with the latest state before nodes are asserted.
        compose.waitForIdle()
    }

    @Test fun aRunReachesDoneWithBothDirectionsAndTheStandInsLocation() {
        show()
        waitUntil { vm.state.value.phase == Phase.DONE }
        val s = vm.state.value
        assertEquals(Phase.DONE, s.phase)
        // The !! throws if either direction never produced a value, and both rates must be
        // strictly positive.
        assertTrue(s.downloadMbps!! > 0f && s.uploadMbps!! > 0f)
        compose.onNodeWithText("✅ Test completato").assertExists()
        compose.onNodeWithText("📍 Bologna, Italia · Rete di prova").assertExists()
        compose.onNodeWithText("IP 127.0.0.1").assertExists()
        compose.onNodeWithText("Cloudflare (fallback)").assertExists()
    }

    @Test fun aClosedTestStopsDownloading() {
        show()
        // A positive currentMbps during DOWNLOAD means a transfer is in flight when the scope is
        // cancelled.
        waitUntil { vm.state.value.phase == Phase.DOWNLOAD && vm.state.value.currentMbps > 0f }
        vm.viewModelScope.cancel() // as when the screen's view model is cleared
        // One second of wall time lets the cancellation reach the IO threads before the pool is
        // checked.
        Thread.sleep(1_000)
        val pool = XtreamClient.httpClient.connectionPool
        // Total minus idle is the number of connections in use. 0 means the cancelled download
        // released its connection, and idle pooled connections are still allowed.
        assertEquals(0, pool.connectionCount() - pool.idleConnectionCount())
    }

    @Test fun withTheGeoServiceDownTheTestStillMeasures() {
        // Only this host is sent to the closed port, and every other host still reaches the
        // server.
        show("ip-api.com")
        // Does not wait for DONE. The check is that measuring proceeds while the location lookup
        // has failed.
        waitUntil { vm.state.value.phase == Phase.DOWNLOAD && vm.state.value.currentMbps > 0f }
        assertTrue(vm.state.value.currentMbps > 0f)
        compose.onNodeWithText("📍 posizione sconosciuta").assertExists()
        compose.onNodeWithText("⬇ DOWNLOAD in corso").assertExists()
    }
}
