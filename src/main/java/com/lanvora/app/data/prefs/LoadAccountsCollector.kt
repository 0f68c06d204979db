package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences

/**
 * Předá surový JSON z klíče [UserPrefs.accountsKey], nebo prázdný řetězec, pokud chybí.
 */
class LoadAccountsCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<String>,
    private val prefs: UserPrefs,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key becomes an empty string, so this flow never emits null.
        collector.emit(value[prefs.accountsKey] ?: "")
    }
}
