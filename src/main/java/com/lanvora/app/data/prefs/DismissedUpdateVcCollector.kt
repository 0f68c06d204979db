package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DismissedUpdateVcCollector<T>(
    private val collector: FlowCollector<Int>,
    private val prefs: UserPrefs,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        val str = preferences[prefs.dismissedUpdateVcKey]
        // A missing key, "12x" or a value beyond the Int range all give 0.
        val vc = str?.toIntOrNull() ?: 0
        collector.emit(vc)
    }
}
