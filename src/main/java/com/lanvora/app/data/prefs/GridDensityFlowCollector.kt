/*
 * Parses gridDensityKey as an integer and clamps it to 3..6, so "9" gives 6 and "2" gives 3;
 * missing or non-numeric values give 5.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class GridDensityFlowCollector(
    private val downstream: FlowCollector<Int>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.gridDensityKey]?.toIntOrNull()?.coerceIn(3, 6) ?: 5)
    }
}
