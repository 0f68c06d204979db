package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DismissedAnnouncementsCollector<T>(
    private val collector: FlowCollector<Set<String>>,
    private val prefs: UserPrefs,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Throws ClassCastException unless the upstream emits Preferences.
        val preferences = value as Preferences
        val csv = preferences[prefs.dismissedAnnouncementsKey]
        // "a,,b,a" gives {a, b}: blank entries drop and duplicates merge, but " a" stays
        // untrimmed.
        val set = if (csv != null) csv.split(',').filter { it.isNotBlank() }.toSet() else emptySet()
        collector.emit(set)
    }
}
