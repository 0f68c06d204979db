/*
 * Shows a small secondary-colored caption with the number of saved lists from state.accounts,
 * followed by a 4 dp gap.
 */
package com.lanvora.app.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.lanvora.app.ui.theme.TextSecondary

@Composable
internal fun AccountCountText(state: SettingsUiState) {
    // The count comes from accounts.size on each recomposition, so an empty list reads as 0.
    Text(
        text = "${state.accounts.size} liste salvate · ✏️ modifica · 🗑️ elimina (PIN richiesto, default 0000)",
        color = TextSecondary, fontSize = 11.sp,
    )
    Spacer(Modifier.height(4.dp))
}
