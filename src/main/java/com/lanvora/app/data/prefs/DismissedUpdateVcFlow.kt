package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Флоу версии app-update, которую пользователь скрыл.
 * 0 если нет ключа или значение не число.
 */
class DismissedUpdateVcFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<Int> {
    /**
     * One Int per upstream snapshot; the same number repeats when other preferences change.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        upstream.collect(DismissedUpdateVcCollector(collector, prefs))
    }
}
