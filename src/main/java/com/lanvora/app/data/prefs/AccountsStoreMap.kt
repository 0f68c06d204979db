package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/**
 * Účty z JSONu pod [UserPrefs.accountsKey] s migrací preset IP; při chybě nebo chybějící hodnotě prázdné úložiště.
 */
class AccountsStoreMap(
    private val source: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<AccountsStore> {
    override suspend fun collect(
        collector: kotlinx.coroutines.flow.FlowCollector<AccountsStore>,
    ) {
        // Each preferences change yields a freshly decoded, migrated store; decode errors never
        // reach the collector.
        source.collect(AccountsStoreCollector(collector, prefs))
    }
}
