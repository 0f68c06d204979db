/*
 * Settings item that hands the grid density control entirely to GridDensityRow.
 */
package com.lanvora.app.ui.settings

import androidx.compose.runtime.Composable

@Composable
internal fun AppearanceGridDensityItem(vm: SettingsViewModel) {
    GridDensityRow(vm)
}
