/*
 * Renders the fixed cancel label in the secondary text colour, callable only within a Row.
 */
package com.lanvora.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.tv.material3.Text

import com.lanvora.app.ui.theme.textSecondary

@Composable
internal fun RowScope.ClickToEditCancelText() {
    Text("ANNULLA", color = textSecondary)
}
