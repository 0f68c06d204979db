/*
 * Exposes the sport tracker setting as a Boolean flow, with each collect routing upstream
 * snapshots through SportTrackerFlowCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SportTrackerFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(SportTrackerFlowCollector(collector, prefs))
    }
}
