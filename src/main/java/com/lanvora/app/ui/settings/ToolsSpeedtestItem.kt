/*
 * Settings tools row for the connection speed test: an action row with a speed icon whose click
 * invokes the injected onSpeedtest callback.
 */
package com.lanvora.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Speed
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class ToolsSpeedtestItem(private val onSpeedtest: () -> Unit) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        ActionRow(Icons.Rounded.Speed, "Speedtest connessione",
            "Test download, upload e ping su fast.com (Netflix)",
            onClick = onSpeedtest)
    }
}
