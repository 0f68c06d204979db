/*
 * Maps a Preferences flow to the connection limit; each collect starts a fresh upstream collection
 * through MaxConnectionsCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MaxConnectionsFlow(private val upstream: Flow<Preferences>, private val prefs: UserPrefs) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(MaxConnectionsCollector(collector, prefs))
    }
}
