package com.lanvora.app.homechannel

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Job periodico (ogni 6 ore) che aggiorna i preview program del channel
 * "Passion STB" sul launcher leggendo la playlist live dalla sorgente corrente.
 * Quando l'utente è loggato, i primi canali live diventano "elementi di preview"
 * cliccabili direttamente dalla home di Android TV.
 */
class HomeChannelWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        val ok = HomeChannelManager.refreshPreviewPrograms(applicationContext, maxItems = 12)
        // Only a failed playlist read returns false; no channel, no credentials or an empty list
        // still count as success.
        if (ok) Result.success() else retryOrGiveUp()
    } catch (e: Throwable) {
        retryOrGiveUp()
    }

    /**
     * runAttemptCount starts at 0, so a run can be tried up to four times before it fails.
     */
    private fun retryOrGiveUp(): Result =
        if (runAttemptCount >= 3) Result.failure() else Result.retry()

    companion object {
        fun schedule(context: Context) {
            val req = PeriodicWorkRequestBuilder<HomeChannelWorker>(
                repeatInterval = 6, repeatIntervalTimeUnit = TimeUnit.HOURS,
            )
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build(),
                )
                .build()
            // KEEP leaves an already scheduled job in place, so calling this on every start does
            // not reset the 6-hour timer.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "home_channel_refresh",
                ExistingPeriodicWorkPolicy.KEEP,
                req,
            )
        }
    }
}
