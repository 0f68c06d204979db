package com.lanvora.app.data.prefs

import kotlinx.serialization.Serializable

/** Portal credentials. authMode defaults to "xtream" and token to "" when absent from saved data. */
@Serializable
data class Credentials(
    val authMode: String = AUTH_XTREAM,
    val serverUrl: String,
    val username: String,
    val password: String,
    val token: String = ""
) {
    /**
     * Any authMode other than "stalker", including unrecognized values, counts as not Stalker.
     */
    val isStalker: Boolean get() = authMode == AUTH_STALKER

    /** Per Stalker lo username è il MAC registrato sul portale. */
    val mac: String get() = username

    companion object {
        const val AUTH_XTREAM = "xtream"
        const val AUTH_STALKER = "stalker"
    }
}
