/*
 * Wraps AddAccountButton as a settings item, forwarding onAddAccount to it unchanged.
 */
package com.lanvora.app.ui.settings

import androidx.compose.runtime.Composable

@Composable
internal fun AccountAddItem(onAddAccount: () -> Unit) {
    AddAccountButton(onAddAccount)
}
