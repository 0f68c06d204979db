/*
 * Parses the comma-separated dismissed-announcement string in each preferences snapshot into a set
 * of IDs.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DismissedAnnouncementsCollector(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val csv = value[prefs.dismissedAnnouncementsKey]
        // Blank pieces drop and duplicates merge, so "a,,a" yields {a}, and a missing key yields
        // an empty set.
        val set = if (csv != null) csv.split(',').filter { it.isNotBlank() }.toSet() else emptySet()
        collector.emit(set)
    }
}
