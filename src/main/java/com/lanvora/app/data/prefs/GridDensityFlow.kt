/*
 * Exposes the grid density preference as an Int flow; each collect wraps the collector in
 * GridDensityFlowCollector, which parses every snapshot.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GridDensityFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<Int> {
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(GridDensityFlowCollector(collector, prefs))
    }
}
