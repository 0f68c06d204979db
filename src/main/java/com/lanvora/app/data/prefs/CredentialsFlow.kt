package com.lanvora.app.data.prefs

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Учётные данные активного аккаунта; null, если активный аккаунт не найден. */
class CredentialsFlow(
    private val upstream: Flow<AccountsStore>,
) : Flow<Credentials?> {
    /**
     * Each AccountsStore emission maps to exactly one nullable Credentials value.
     */
    override suspend fun collect(collector: FlowCollector<Credentials?>) {
        upstream.collect(CredentialsCollector(collector))
    }
}
