/*
 * Checks UserPrefs' resume-position limit and keeping two accounts of different kinds with
 * switching between them. The host setting is cleared after each test so a preset mapping does not
 * leak into the next one.
 */
package com.lanvora.app.data.prefs

import androidx.test.core.app.ApplicationProvider
import com.lanvora.app.util.AccountKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UserPrefsTest {
    @After fun clear() {
        System.clearProperty("lanvora.hosts")
    }

    /**
     * Saves keys 1 to 200 at positions 3 600 001 to 3 600 200, re-saves key 1, then adds key 999.
     * The store stays at 200 entries, and the one that drops out is 2, now the oldest.
     */
    @Test fun aNewResumePositionIsKeptOverTheOldestWhenTwoHundredAreSaved() = runBlocking {
        val prefs = UserPrefs.get(ApplicationProvider.getApplicationContext())
        (1..200).forEach { prefs.saveResumePosition("$it", 3_600_000L + it) }
        prefs.saveResumePosition("1", 3_700_000L) // saved again: now among the newest
        prefs.saveResumePosition("999", 60_000L)
        val kept = prefs.resumePositionsFlow.first()
        assertEquals(200, kept.size)
        assertEquals(60_000L, kept["999"])
        assertEquals(3_700_000L, kept["1"])
        assertEquals(null, kept["2"])
        // Under 500 ms an entry is removed: nothing is left for the later tests' legacy migration.
        kept.keys.forEach { prefs.saveResumePosition(it, 0L) }
    }

    @Test fun keepsAndSwitchesTwoAccounts() = runBlocking {
        // Port 9 on localhost is only an address for the preset to resolve to; nothing connects to
        // it here.
        System.setProperty("lanvora.hosts", "@PRESET_SUSHI=http://127.0.0.1:9/")
        val prefs = UserPrefs.get(ApplicationProvider.getApplicationContext())
        prefs.clearAllAccounts()
        prefs.saveCredentials(Credentials(serverUrl = "@PRESET_SUSHI", username = "demo", password = "demo"))
        val mac = "00:1A:79:12:34:56"
        // A Stalker account stores its MAC as the username with an empty password.
        prefs.saveCredentials(Credentials(authMode = Credentials.AUTH_STALKER, serverUrl = "http://portal.example/c/", username = mac, password = ""))
        val store = prefs.accountsFlow.first()
        // An Xtream preset is labelled by user and preset name, a Stalker account by MAC and host.
        assertEquals(listOf("demo · Sushi", "MAC · portal.example"), store.accounts.map { it.displayLabel })
        assertEquals(mac, prefs.credentialsFlow.first()!!.mac)

        // The Stalker account, saved last, was active; this switches back to the preset account.
        prefs.setActive(store.accounts.first().id)
        val creds = prefs.credentialsFlow.first()!!
        assertEquals("http://127.0.0.1:9/", creds.serverUrl) // preset resolved through the setting
        // The account key keeps the preset name, not the address it resolves to, so it does not
        // change when the setting changes.
        assertEquals(AccountKey.of("@PRESET_SUSHI", "demo"), prefs.accountKeyFlow.first())
    }
}
