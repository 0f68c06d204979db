/*
 * Within a preferences edit, decodes the stored accounts JSON, applies migrateStorePure and writes
 * the encoded result back under the same key.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.MutablePreferences

class SchedulePresetMigrationPersist(
    private val prefs: UserPrefs,
    private val scope: kotlinx.coroutines.CoroutineScope,
) {
    suspend fun persist(preferences: MutablePreferences) {
        // A missing or undecodable value leaves the preferences untouched.
        val raw = preferences[prefs.accountsKey]
            ?: return
        val decoded = runCatching {
            prefs.json.decodeFromString(AccountsStore.serializer(), raw)
        }.getOrNull() ?: return
        val migrated = prefs.migrateStorePure(decoded)
        // Encodes and writes only when migration changed the store, so an already migrated store
        // is left as stored.
        if (migrated != decoded) {
            preferences[prefs.accountsKey] = prefs.json.encodeToString(AccountsStore.serializer(), migrated)
        }
    }
}
