package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastCategoryCollector<T>(
    private val collector: FlowCollector<String?>,
    private val prefs: UserPrefs,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Null means the key is absent; any stored string passes through as stored.
        collector.emit(preferences[prefs.lastCategoryKey])
    }
}
