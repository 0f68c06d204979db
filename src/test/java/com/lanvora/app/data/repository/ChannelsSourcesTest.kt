package com.lanvora.app.data.repository

import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.auth.PanelEndpoints
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.stubs.panel.PanelServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Xtream and Stalker sources, as ChannelsSourceFactory builds them, against the panel stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChannelsSourcesTest {
    private lateinit var base: String

    @Before fun start() {
        base = PanelServer.start()
        XtreamClient.init(ApplicationProvider.getApplicationContext())
        // Sources are cached by the factory, so a source built against the previous test's server
        // is dropped.
        ChannelsSourceFactory.invalidate()
    }

    @After fun stop() {
        System.clearProperty("lanvora.hosts")
        PanelServer.stop()
    }

    private fun xtream() =
        ChannelsSourceFactory.create(Credentials(serverUrl = base, username = "demo", password = "demo")) as XtreamChannelsSource

    @Test fun xtreamLogin() = runBlocking {
        val info = xtream().repository.authenticate().getOrThrow().userInfo!!
        assertEquals(1, info.auth)
        assertEquals("Active", info.status)
        assertEquals("4", info.maxConnections)
        assertTrue(info.expDate!!.toLong() > System.currentTimeMillis() / 1000)
    }

    /**
     * Italia holds streams 101 and 102; a null category returns all six channels.
     */
    @Test fun categoriesThenStreamsOfOneCategory() = runBlocking {
        val src = xtream()
        val italia = src.getCategories().getOrThrow().first { it.categoryName == "Italia" }
        assertEquals(listOf(101, 102), src.getChannels(italia.categoryId).getOrThrow().map { it.streamId })
        assertEquals(6, src.getChannels(null).getOrThrow().size)
    }

    /**
     * Asks for up to four entries; three titles come back, and the first is on air at the current
     * second.
     */
    @Test fun shortEpgDecoded() = runBlocking {
        val epg = xtream().getShortEpg(101, 4).getOrThrow()
        assertEquals(listOf("Techetechete", "Affari Tuoi", "Don Matteo"), epg.map { it.title })
        assertTrue(epg.first().isLive(System.currentTimeMillis() / 1000))
    }

    @Test fun stalkerHandshakeChannelsCreateLink() = runBlocking {
        val src = ChannelsSourceFactory.create(
            Credentials(authMode = Credentials.AUTH_STALKER, serverUrl = base, username = "00:1A:79:12:34:56", password = "")
        ) as StalkerChannelsSource
        // The handshake yields a non-blank token before any channel request.
        assertTrue(src.ensureAuthenticated().getOrThrow().isNotBlank())
        assertEquals(6, src.getChannels(null).getOrThrow().size) // two pages
        assertEquals(listOf(101, 102), src.getChannels("1").getOrThrow().map { it.streamId })
        assertEquals("$base/live/mag/mag/101.ts", src.resolveLiveUrl(101).getOrThrow().first)
    }

    @Test fun hostSettingSendsAFixedHostToTheGivenBase() = runBlocking {
        System.setProperty("lanvora.hosts", "updates.example=$base")
        assertEquals(1, XtreamClient.api("http://updates.example").authenticate("demo", "demo").userInfo?.auth)
        assertEquals("", PanelEndpoints.passionUrl()) // no address in the setting: the preset resolves to nothing
    }
}
