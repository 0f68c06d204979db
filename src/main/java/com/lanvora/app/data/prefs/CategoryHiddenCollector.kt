/*
 * Turns each Preferences snapshot into the set of hidden category ids, taken from the comma-joined
 * string stored under categoryHiddenKey.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CategoryHiddenCollector(private val collector: FlowCollector<Set<String>>, private val prefs: UserPrefs) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[prefs.categoryHiddenKey]
        // Blank pieces are dropped and duplicates collapse, so "a,,a,b" gives {a, b}; a missing
        // key gives an empty set.
        val set = raw?.split(',')?.filter { it.isNotBlank() }?.toSet() ?: emptySet()
        collector.emit(set)
    }
}
