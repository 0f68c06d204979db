package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LogoutPinCollector<T>(
    private val collector: FlowCollector<String?>,
    private val prefs: UserPrefs,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val preferences = value as Preferences
        // Null only when the key is absent; the stored PIN is emitted as is.
        collector.emit(preferences[prefs.logoutPinKey])
    }
}
