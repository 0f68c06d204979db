/*
 * Emits a key for the account whose id equals activeId; with no match, both fields passed to
 * AccountKey.of are null.
 */
package com.lanvora.app.data.prefs

import com.lanvora.app.util.AccountKey

import kotlinx.coroutines.flow.FlowCollector

internal class AccountKeyFlowCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<AccountsStore> {
    override suspend fun emit(value: AccountsStore) {
        val acc = value.accounts.firstOrNull { it.id == value.activeId }
        downstream.emit(AccountKey.of(acc?.serverUrl, acc?.username))
    }
}
