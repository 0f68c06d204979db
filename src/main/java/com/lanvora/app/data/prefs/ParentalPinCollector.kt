/*
 * Passes the value under parentalPinKey through unchanged for every snapshot, emitting null when
 * none is stored.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ParentalPinCollector(private val collector: FlowCollector<String?>, private val prefs: UserPrefs) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.parentalPinKey])
    }
}
