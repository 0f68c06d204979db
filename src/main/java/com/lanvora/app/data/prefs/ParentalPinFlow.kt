/*
 * Maps a Preferences flow to the stored parental pin; each collect subscribes upstream anew and
 * delegates to ParentalPinCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ParentalPinFlow(private val upstream: Flow<Preferences>, private val prefs: UserPrefs) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(ParentalPinCollector(collector, prefs))
    }
}
