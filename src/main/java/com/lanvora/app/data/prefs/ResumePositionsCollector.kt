/*
 * Turns each Preferences snapshot into a map from item key to saved playback position, parsed from
 * the string under resumePositionsKey.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class ResumePositionsCollector(private val collector: FlowCollector<Map<String, Long>>, private val prefs: UserPrefs) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[prefs.resumePositionsKey]
        // Stored as comma-separated "key:position" pairs; malformed entries are skipped.
        val map = raw?.split(',')?.mapNotNull { part ->
            val kv = part.split(':');
            // Only parts that split into exactly two count: "ep1:x" maps to 0, "a:b:c" is dropped,
            // and a repeated key keeps its last position.
            if (kv.size == 2) kv[0] to (kv[1].toLongOrNull() ?: 0L) else null
        }?.toMap() ?: emptyMap()
        collector.emit(map)
    }
}
