/*
 * Settings tools row for bouquet customization: a clickable action row with a list icon and
 * Italian title and subtitle that forwards clicks to the supplied callback.
 */
package com.lanvora.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ViewList
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class ToolsBouquetItem(private val onBouquet: () -> Unit) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        // The auto-mirrored icon variant flips in right-to-left layouts.
        ActionRow(
            Icons.AutoMirrored.Rounded.ViewList,
            "Personalizza bouquet (categorie)",
            "Riordina o nascondi categorie dalla lista canali",
            onClick = onBouquet
        )
    }
}
