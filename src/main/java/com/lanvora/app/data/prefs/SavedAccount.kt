package com.lanvora.app.data.prefs

import com.lanvora.app.data.auth.PanelEndpoints
import kotlinx.serialization.Serializable

/**
 * A saved account the user can switch between. A preset server is recognised via
 * [PanelEndpoints.isPreset] and its URL is re-resolved whenever credentials are built.
 */
@Serializable
data class SavedAccount(
    val id: String,
    val name: String,        // user-chosen account name
    val authMode: String,    // "xtream" | "stalker"
    val serverUrl: String,   // a preset, or a plain http(s) URL
    val username: String,    // Xtream username, or MAC address for stalker
    val password: String,    // Xtream password
    val token: String = "",  // Stalker token
    val addedAt: Long = System.currentTimeMillis(),
) {
    /** The resolved Credentials for this account. */
    fun toCredentials(): Credentials = Credentials(
        authMode = authMode,
        serverUrl = PanelEndpoints.resolveServerUrl(serverUrl),
        username = username,
        password = password,
        token = token,
    )

    /**
     * Exact, case-sensitive match: every other authMode, including blank or "Stalker", counts as
     * Xtream. That includes the "MAC"/"Xtream" prefix in displayLabel.
     */
    val isStalker: Boolean get() = authMode == "stalker"
    /**
     * Checks the stored serverUrl, not the resolved URL. Preset detection therefore keeps working
     * whenever PanelEndpoints changes where a preset resolves to.
     */
    val isPreset: Boolean get() = PanelEndpoints.isPreset(serverUrl)

    /** Short host shown as a subtitle (without scheme, path or port), or the preset's label. */
    val serverDisplay: String
        get() = PanelEndpoints.presetLabel(serverUrl)
            ?: serverUrl.removePrefix("http://").removePrefix("https://").substringBefore('/').substringBefore(':')

    /** Name being shown: the custom label, or a generated fallback. */
    val displayLabel: String
        get() = name.ifBlank { "${if (isStalker) "MAC" else "Xtream"} · $serverDisplay" }
}
