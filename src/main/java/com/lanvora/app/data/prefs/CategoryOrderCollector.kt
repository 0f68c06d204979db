/*
 * Turns each Preferences snapshot into the ordered list of category ids stored comma-joined under
 * categoryOrderKey.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class CategoryOrderCollector(private val collector: FlowCollector<List<String>>, private val prefs: UserPrefs) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[prefs.categoryOrderKey]
        // Unlike the hidden set, order and duplicates survive: "b,,a,b" gives [b, a, b].
        val list = raw?.split(',')?.filter { it.isNotBlank() } ?: emptyList()
        collector.emit(list)
    }
}
