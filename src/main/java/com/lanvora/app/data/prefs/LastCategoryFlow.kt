/*
 * Adapts a preferences stream into last-category values by routing each collection through
 * LastCategoryCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Последняя открытая пользователем категория. null – не сохранена. */
class LastCategoryFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<String?> {
    /**
     * There is no deduplication, so every upstream snapshot emits even when the category is
     * unchanged.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(LastCategoryCollector(collector, prefs))
    }
}
