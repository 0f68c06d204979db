/*
 * Renders the fixed confirm label in bold with the theme's passionRed colour. Its RowScope
 * receiver limits calls to inside a Row.
 */
package com.lanvora.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.tv.material3.Text

import com.lanvora.app.ui.theme.passionRed

@Composable
internal fun RowScope.ClickToEditConfirmText() {
    Text("CONFERMA", color = passionRed, fontWeight = FontWeight.Bold)
}
