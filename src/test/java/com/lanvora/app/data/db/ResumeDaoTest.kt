/*
 * Exercises the resume DAO on an in-memory Room database: storing, listing and finishing rows per
 * account, and moving rows between accounts.
 */
package com.lanvora.app.data.db

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ResumeDaoTest {
    /**
     * The media id is the part after the colon of the key. The other fields are fixed, except the
     * time and the account that order and group the rows.
     */
    private fun row(key: String, account: String, at: Long) =
        ResumeEntity(key, "vod", key.substringAfter(':'), 5_000, 60_000, false, "T", null, null, null, at, account)

    @Test fun storesListsAndRenamesByAccount() = runBlocking {
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java).build()
        val dao = db.resumeDao()
        // Four rows: vod:1 exists under both a and b, and vod:3 has an empty account.
        listOf(row("vod:1", "a", 1), row("vod:2", "a", 2), row("vod:1", "b", 3), row("vod:3", "", 4)).forEach { dao.upsert(it) }
        // Newest first: vod:2 (time 2) comes before vod:1 (time 1), and only account a's rows are
        // listed.
        assertEquals(listOf("vod:2", "vod:1"), dao.allFlow("a").first().map { it.mediaKey })
        dao.markFinished("vod:1", "a")
        assertEquals(listOf("vod:1"), dao.finishedKeysFlow("a").first())
        // vod:1 is finished, so continue-watching for account a holds only vod:2.
        assertEquals(listOf("vod:2"), dao.continueWatchingFlow("a", 10).first().map { it.mediaKey })

        dao.rinominaAccount("a", "c")
        assertEquals(emptyList<String>(), dao.allFlow("a").first().map { it.mediaKey })
        assertEquals(listOf("vod:2", "vod:1"), dao.allFlow("c").first().map { it.mediaKey })
        // Only vod:3 has an empty account.
        assertEquals(1, dao.contaSenzaAccount())
        dao.assegnaAccountMancante("b")
        // vod:3 joins account b and, at time 4, comes before b's own vod:1 at time 3.
        assertEquals(listOf("vod:3", "vod:1"), dao.allFlow("b").first().map { it.mediaKey })
        db.close()
    }
}
