package com.lanvora.app.data.prefs

import kotlinx.coroutines.flow.FlowCollector

class CredentialsCollector<T>(
    private val collector: FlowCollector<Credentials?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val store = value as AccountsStore
        // The first account whose id equals activeId wins; with no match or no accounts, null is
        // emitted.
        val active = store.accounts.firstOrNull { it.id == store.activeId }
        collector.emit(active?.toCredentials())
    }
}
