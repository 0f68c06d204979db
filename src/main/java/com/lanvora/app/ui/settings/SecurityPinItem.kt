/*
 * Shows PinRow, passing only whether a logout PIN is set, plus the view model.
 */
package com.lanvora.app.ui.settings

import androidx.compose.runtime.Composable

@Composable
internal fun SecurityPinItem(state: SettingsUiState, vm: SettingsViewModel) {
    PinRow(state.hasLogoutPin, vm)
}
