/*
 * Emits the stored languageKey value, or "it" when the key is absent; an empty stored string
 * passes through unchanged.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class LanguageFlowCollector(
    private val downstream: FlowCollector<String>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[prefs.languageKey] ?: "it")
    }
}
