/*
 * Defines the app's fixed colours as top-level constants. The theme builds its colour scheme from
 * them, and screens also import them directly.
 */
package com.lanvora.app.ui.theme

import androidx.compose.ui.graphics.Color

// Palette shared with res/values/colors.xml (passion_red, passion_red_dark, background_dark).
val PassionRed = Color(0xFFE50914)
val PassionRedDark = Color(0xFFB0060F)
val BackgroundDark = Color(0xFF0E0E12)
val SurfaceDark = Color(0xFF16161C)
val SurfaceElevated = Color(0xFF22222A)
val SurfaceVariant = Color(0xFF2C2C36)
val TextSecondary = Color(0xFFB3B3BD)
val TextTertiary = Color(0xFF7C7C88)
val PassionGreen = Color(0xFF22C55E)

