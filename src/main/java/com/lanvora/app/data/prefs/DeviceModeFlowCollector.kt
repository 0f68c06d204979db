/*
 * Reads deviceModeKey from each preferences snapshot and emits it, turning a missing, empty or
 * whitespace-only value into null.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class DeviceModeFlowCollector(
    private val downstream: FlowCollector<String?>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.deviceModeKey]?.takeIf { it.isNotBlank() })
    }
}
