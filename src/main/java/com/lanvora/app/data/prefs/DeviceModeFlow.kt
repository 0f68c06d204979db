/*
 * Exposes the device mode preference as a nullable string flow, wrapping each collector in
 * DeviceModeFlowCollector with the same prefs.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DeviceModeFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(DeviceModeFlowCollector(collector, prefs))
    }
}
