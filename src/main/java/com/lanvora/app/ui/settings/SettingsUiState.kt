/*
 * Immutable snapshot of everything the settings screen shows, including the saved accounts, the
 * active id, the PIN flags, the sport tracker switch, the app version and any pending PIN dialog.
 */
package com.lanvora.app.ui.settings

import com.lanvora.app.data.prefs.SavedAccount

data class SettingsUiState(
    val accounts: List<SavedAccount> = emptyList(),
    val activeId: String? = null,
    val language: String = "it",
    val hasLogoutPin: Boolean = false,
    val hasParentalPin: Boolean = false,
    val sportTrackerEnabled: Boolean = false,
    val appVersion: String = "",
    val showPinDialog: Boolean = false,
    val pinAction: PinAction = PinAction.NONE,
    val pendingAccountId: String? = null,
    val parentalVerifyPassed: Boolean = false,
    val confirmMessage: String? = null
)
