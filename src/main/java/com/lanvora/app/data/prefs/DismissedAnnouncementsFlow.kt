package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Флоу IDs объявлений, которые пользователь скрыл.
 * Хранится как CSV строка IDs в preferences.
 */
class DismissedAnnouncementsFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<Set<String>> {
    /**
     * Every upstream snapshot yields one set, so equal sets are re-emitted rather than filtered.
     */
    override suspend fun collect(collector: FlowCollector<Set<String>>) {
        upstream.collect(DismissedAnnouncementsCollector(collector, prefs))
    }
}
