/*
 * Maps each AccountsStore emission to the active account's credentials, emitting null when no
 * account id equals activeId.
 */
package com.lanvora.app.data.prefs

import kotlinx.coroutines.flow.FlowCollector

class CredentialsCollector(
    private val collector: FlowCollector<Credentials?>,
) : FlowCollector<AccountsStore> {
    override suspend fun emit(value: AccountsStore) {
        val active = value.accounts.firstOrNull { it.id == value.activeId }
        collector.emit(active?.toCredentials())
    }
}
