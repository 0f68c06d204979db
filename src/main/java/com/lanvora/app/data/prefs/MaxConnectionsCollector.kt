/*
 * Reads the connection limit from each Preferences snapshot as an Int.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MaxConnectionsCollector(private val collector: FlowCollector<Int>, private val prefs: UserPrefs) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing or non-numeric value such as "x" falls back to 1.
        collector.emit(value[prefs.maxConnectionsKey]?.toIntOrNull() ?: 1)
    }
}
