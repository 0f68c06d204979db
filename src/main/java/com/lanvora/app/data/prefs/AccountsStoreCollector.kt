/*
 * Turns each preferences snapshot into an AccountsStore by decoding the JSON under the accounts
 * key, then emits the store downstream after preset IP migration.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

class AccountsStoreCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<AccountsStore>,
    private val prefs: UserPrefs,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val raw = value[prefs.accountsKey]
        val base = if (raw.isNullOrBlank()) {
            AccountsStore()
        } else {
            // A malformed JSON value falls back to an empty store, so the flow keeps emitting.
            runCatching {
                prefs.json.decodeFromString(AccountsStore.serializer(), raw)
            }.getOrDefault(AccountsStore())
        }
        val migrated = prefs.migratePresetIps(base)
        collector.emit(migrated)
    }
}
