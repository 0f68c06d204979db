/*
 * Settings action row for signing out of every account. A click only calls requestLogout on the
 * view model, which decides what happens next.
 */
package com.lanvora.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.runtime.Composable

@Composable
internal fun AccountLogoutItem(vm: SettingsViewModel) {
    ActionRow(
        icon = Icons.AutoMirrored.Rounded.Logout,
        title = "Esci da tutti gli account",
        subtitle = "Rimuove tutte le liste salvate (richiede PIN se impostato)",
        onClick = { vm.requestLogout() },
    )
}
