/*
 * Runs HomeChannelWorker end to end. A local panel server serves the demo account, a fake
 * TvContract provider records every row the worker writes, and a test WorkManager with a
 * synchronous executor runs the periodic work once its constraints and delay are marked as met.
 * The test polls the provider until six preview programs appear. It then checks the single
 * channel's name, that every program belongs to channel id 1, and the deep-link URI of each live
 * stream, in order.
 */
package com.lanvora.app.homechannel

import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.media.tv.TvContract
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.ChannelsSourceFactory
import com.lanvora.stubs.panel.PanelServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The TV launcher's provider is not here: this one keeps the inserted rows, table by table. */
class LauncherProvider : ContentProvider() {
    /**
     * Inserted rows grouped by table, keyed by the first path segment of the URI, such as channel
     * or preview_program.
     */
    val rows = mutableMapOf<String, MutableList<ContentValues>>()
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    /**
     * insert, query and delete are synchronized on the provider, so none of them interleave with
     * another.
     */
    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val table = rows.getOrPut(uri.pathSegments[0]) { mutableListOf() }
        // Ids start at 1 and follow the table's size. The first channel inserted therefore gets
        // _id 1, the channel id the programs are later expected to carry.
        val id = table.size + 1L
        // The copy constructor keeps the stored row independent of the caller's ContentValues, and
        // _id is added to the copy.
        table += ContentValues(values).apply { put("_id", id) }
        return ContentUris.withAppendedId(uri, id)
    }

    @Synchronized
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
        MatrixCursor(projection).apply {
            // Builds each row in projection order, reading one column per projected name. A null
            // projection is not handled.
            rows[uri.pathSegments[0]].orEmpty().forEach { v -> addRow(projection!!.map { v.get(it) }) }
        }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        // Only deletes that carry a channel query parameter remove anything. Rows whose channel-id
        // column equals that value are dropped, and the number removed is returned.
        val channel = uri.getQueryParameter("channel") ?: return 0
        val table = rows[uri.pathSegments[0]] ?: return 0
        val before = table.size
        table.removeAll { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) == channel.toLong() }
        return before - table.size
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeChannelWorkerTest {
    @After fun stop() = PanelServer.stop()

    @Test fun workerWritesTheChannelAndOneProgramPerLiveChannel() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val base = PanelServer.start()
        // Drops any cached channel source so it is built again against this test's server URL.
        ChannelsSourceFactory.invalidate()
        runBlocking {
            // Clearing first leaves demo on this server as the only saved account.
            UserPrefs.get(ctx).clearAllAccounts()
            UserPrefs.get(ctx).saveCredentials(Credentials(serverUrl = base, username = "demo", password = "demo"))
        }
        val launcher = Robolectric.setupContentProvider(LauncherProvider::class.java, TvContract.AUTHORITY)
        // SynchronousExecutor runs work inline. The test WorkManager must exist before schedule,
        // so the request lands in it.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

        HomeChannelWorker.schedule(ctx)
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("home_channel_refresh").get().single()
        // Without this, the periodic request would wait for its constraints and period. Marking
        // both as met lets the test driver run it now.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.run { setAllConstraintsMet(work.id); setPeriodDelayMet(work.id) }

        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s, idling the main looper every 50 ms in case the worker's work
        // resumes there, until six programs are stored.
        while (launcher.rows["preview_program"].orEmpty().size < 6 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        val channels = launcher.rows["channel"].orEmpty()
        assertEquals(listOf("Passion STB"), channels.map { it.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME) })
        val programs = launcher.rows["preview_program"].orEmpty()
        // Six programs, one per live channel, all on channel _id 1.
        assertEquals(List(6) { 1L }, programs.map { it.getAsLong(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID) })
        val links = listOf(101 to "Rai+1+HD", 102 to "Canale+5+HD", 201 to "Sport+Calcio+HD", 202 to "Sport+Motori", 301 to "News+24", 401 to "Adult+Channel+1")
        assertEquals(
            links.map { (id, name) -> "lanvora://player/live/$id/mp4/$name" },
            programs.map { it.getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI) },
        )
    }
}
