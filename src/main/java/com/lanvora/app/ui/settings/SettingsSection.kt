/*
 * Fixed set of settings sections, each pairing an Italian display title with a rounded Material
 * icon.
 */
package com.lanvora.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.ui.graphics.vector.ImageVector

// Sezioni delle impostazioni
enum class SettingsSection(val title: String, val icon: ImageVector) {
    /**
     * Declaration order sets each entry's ordinal and the order values() returns them in, so
     * reordering entries changes both.
     */
    ACCOUNT("Account & Liste", Icons.Rounded.AccountCircle),
    /**
     * The title uses the multiplication sign, not the letter x, so string comparisons must match
     * that character.
     */
    MULTIVIEW("Multi-view 2×2", Icons.Rounded.GridView),
    APPEARANCE("Aspetto", Icons.Rounded.Palette),
    SECURITY("Sicurezza", Icons.Rounded.Shield),
    TOOLS("Strumenti", Icons.Rounded.Build),
    INFO("Informazioni", Icons.Rounded.Info)
}
