package com.lanvora.app.data.prefs

import kotlinx.serialization.Serializable

/** Persisted saved accounts and the id of the active one. */
@Serializable
data class AccountsStore(
    val accounts: List<SavedAccount> = emptyList(),
    val activeId: String? = null
)
