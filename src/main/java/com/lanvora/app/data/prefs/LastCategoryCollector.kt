/*
 * Forwards the raw last-category value from each preferences snapshot downstream, emitting null
 * while the key is absent.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastCategoryCollector(
    private val collector: FlowCollector<String?>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.lastCategoryKey])
    }
}
