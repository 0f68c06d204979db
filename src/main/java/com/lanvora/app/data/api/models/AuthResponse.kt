package com.lanvora.app.data.api.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Risposta di `player_api.php` senza action (login). */
@Serializable
data class AuthResponse(
    @SerialName("user_info") val userInfo: UserInfo? = null,
)

/** auth 1 = credenziali valide; exp_date è un timestamp Unix in secondi, null = illimitato. */
@Serializable
data class UserInfo(
    val username: String? = null,
    val message: String? = null,
    val auth: Int? = null,
    val status: String? = null,
    @SerialName("exp_date") val expDate: String? = null,
    @SerialName("active_cons") val activeConnections: String? = null,
    @SerialName("max_connections") val maxConnections: String? = null,
)
