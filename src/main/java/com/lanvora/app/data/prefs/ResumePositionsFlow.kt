/*
 * Maps a Preferences flow to resume-position maps; each collect starts its own upstream
 * collection, with ResumePositionsCollector doing the parsing.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ResumePositionsFlow(private val upstream: Flow<Preferences>, private val prefs: UserPrefs) : Flow<Map<String, Long>> {
    override suspend fun collect(collector: FlowCollector<Map<String, Long>>) {
        upstream.collect(ResumePositionsCollector(collector, prefs))
    }
}
