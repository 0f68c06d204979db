/*
 * Emits true only when sportTrackerKey holds exactly "on"; an absent key or any other text,
 * including "ON", gives false.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class SportTrackerFlowCollector(
    private val downstream: FlowCollector<Boolean>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.sportTrackerKey] == "on")
    }
}
