/*
 * Emits, for each preferences snapshot, the stored dismissed update version string converted to
 * Int.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class DismissedUpdateVcCollector(
    private val collector: FlowCollector<Int>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val str = value[prefs.dismissedUpdateVcKey]
        // Missing or non-numeric values, such as "abc", become 0.
        val vc = str?.toIntOrNull() ?: 0
        collector.emit(vc)
    }
}
