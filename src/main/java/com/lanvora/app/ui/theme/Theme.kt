package com.lanvora.app.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// The same colours under the lower-case names some screens import.
val passionRed = PassionRed
val backgroundDark = BackgroundDark
val surfaceDark = SurfaceDark
val surfaceElevated = SurfaceElevated
val surfaceVariant = SurfaceVariant
val textSecondary = TextSecondary
val textTertiary = TextTertiary
val passionGreen = PassionGreen

private val PassionColors = darkColorScheme(
    primary = PassionRed,
    onPrimary = Color.White,
    secondary = PassionRedDark,
    background = BackgroundDark,
    onBackground = Color.White,
    surface = SurfaceDark,
    onSurface = Color.White,
    surfaceVariant = SurfaceVariant,
    onSurfaceVariant = TextSecondary,
    error = Color(0xFFEF4444),
)

/** The app's dark theme for both material3 and the TV material components. */
@Composable
fun PassionTheme(content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(colorScheme = PassionColors) {
        androidx.tv.material3.MaterialTheme(colorScheme = PassionColors, content = content)
    }
}
