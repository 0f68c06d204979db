/*
 * Maps each preferences snapshot to the set of favorite IDs stored for one kind and account as a
 * comma-separated string.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

class FavFlowMapCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Set<Int>>,
    private val prefs: UserPrefs,
    private val kind: UserPrefs.FavoriteKind,
    private val acc: String,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[prefs.favPrefKey(kind, acc)]
        val set = if (raw.isNullOrBlank()) {
            emptySet()
        } else {
            // Entries that are not numbers are dropped and duplicates merge, so "3,x,3,5" yields
            // {3, 5}.
            raw.split(',').mapNotNull { it.toIntOrNull() }.toSet()
        }
        collector.emit(set)
    }
}
