/*
 * Exposes the raw accounts JSON as a flow of strings, emitting an empty string whenever the
 * accounts key is absent.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

class LoadAccountsMap(
    private val source: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<String> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String>) {
        source.collect(LoadAccountsCollector(collector, prefs))
    }
}
