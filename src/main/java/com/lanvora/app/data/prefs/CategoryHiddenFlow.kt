/*
 * Maps a Preferences flow to hidden-category sets; each collect subscribes to upstream anew and
 * lets CategoryHiddenCollector parse every snapshot.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryHiddenFlow(private val upstream: Flow<Preferences>, private val prefs: UserPrefs) : Flow<Set<String>> {
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(CategoryHiddenCollector(collector, prefs))
    }
}
