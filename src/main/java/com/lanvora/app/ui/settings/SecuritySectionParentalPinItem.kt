/*
 * Renders the security section's parental PIN row, passing the PIN-present and verification-passed
 * flags from state along with the view model.
 */
package com.lanvora.app.ui.settings

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class SecuritySectionParentalPinItem(private val state: SettingsUiState, private val vm: SettingsViewModel) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) { ParentalPinRow(state.hasParentalPin, state.parentalVerifyPassed, vm) }
}
