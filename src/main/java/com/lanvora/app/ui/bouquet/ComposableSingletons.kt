/*
 * Three stateless button contents, each laying out an icon, a 6 dp gap and an uppercase label, are
 * typed as RowScope extensions so that any Row-based content slot can take them directly. Each
 * icon has a null contentDescription, so the Text beside it is the only readable label.
 */
package com.lanvora.app.ui.bouquet

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Text

/**
 * Contenuti dei pulsanti della schermata bouquet: icona, spazio e etichetta.
 */
internal val BackIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("INDIETRO")
}

/**
 * Unlike BackIcon, this icon has no size modifier, so it keeps the Icon default size.
 */
internal val UpIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.KeyboardArrowUp, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("SU")
}

/**
 * This uses the same layout as UpIcon, with a down arrow instead.
 */
internal val GiuIcon: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.KeyboardArrowDown, contentDescription = null)
    Spacer(Modifier.width(6.dp))
    Text("GIÙ")
}
