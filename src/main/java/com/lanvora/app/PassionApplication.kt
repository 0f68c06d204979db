/*
 * Sets up process-wide services at app start: it stores itself as the global instance, initializes
 * the API client, starts sport tracking when enabled and schedules the home-channel worker, and
 * gives WorkManager its default configuration.
 */
package com.lanvora.app

import android.app.Application
import androidx.work.Configuration
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.homechannel.HomeChannelWorker
import com.lanvora.app.sport.SportTracker

class PassionApplication : Application(), Configuration.Provider {
    // WorkManager si inizializza su richiesta (HomeChannelWorker.schedule) con la configurazione di default.
    override val workManagerConfiguration: Configuration get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        instance = this
        XtreamClient.init(this)
        SportTracker.startIfEnabled(this)
        HomeChannelWorker.schedule(this)
    }

    companion object {
        /**
         * getInstance throws if it is called before onCreate has run, since this lateinit field is
         * still unset until then.
         */
        private lateinit var instance: PassionApplication
        fun getInstance(): PassionApplication = instance
    }
}
