/*
 * Parses the comma-separated multiview channel string in each preferences snapshot into a list of
 * Int IDs.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class MultiviewChannelsCollector(
    private val collector: FlowCollector<List<Int>>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val csv = value[prefs.multiviewChannelsKey]
        // Order and duplicates are kept while non-numeric pieces drop, so "3,x,3" yields [3, 3].
        val list = if (csv != null) csv.split(',').mapNotNull { it.toIntOrNull() } else emptyList()
        collector.emit(list)
    }
}
