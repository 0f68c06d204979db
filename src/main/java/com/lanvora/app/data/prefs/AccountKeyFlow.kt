/*
 * Turns each accounts snapshot from upstream into a key string for the active account via
 * AccountKeyFlowCollector.
 */
package com.lanvora.app.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccountKeyFlow(
    private val upstream: Flow<AccountsStore>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        upstream.collect(AccountKeyFlowCollector(collector))
    }
}
