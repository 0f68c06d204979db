/*
 * Maps a Preferences flow to category order lists; each collect starts its own upstream
 * collection, parsed by CategoryOrderCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryOrderFlow(private val upstream: Flow<Preferences>, private val prefs: UserPrefs) : Flow<List<String>> {
    override suspend fun collect(collector: FlowCollector<List<String>>) {
        upstream.collect(CategoryOrderCollector(collector, prefs))
    }
}
