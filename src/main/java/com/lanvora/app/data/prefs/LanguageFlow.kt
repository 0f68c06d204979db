/*
 * Exposes the language preference as a non-null string flow, with each collect routing upstream
 * snapshots through LanguageFlowCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(LanguageFlowCollector(collector, prefs))
    }
}
