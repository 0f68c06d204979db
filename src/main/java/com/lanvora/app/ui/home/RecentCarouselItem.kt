/*
 * Looks up one carousel item by its index and renders it as a card that passes that item to the
 * click callback.
 */
package com.lanvora.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

@Composable
internal fun LazyItemScope.RecentCarouselItem(
    index: Int,
    items: List<CarouselItem>,
    accent: Color,
    scale: Float,
    posterHeight: Float,
    fillHeight: Boolean,
    onClick: (CarouselItem) -> Unit,
) {
    val item = items[index]
    // Remembered on onClick and item, so recompositions reuse the same lambda until either one
    // changes.
    val itemClick = remember(onClick, item) { { onClick(item) } }

    CarouselCard(
        item = item,
        accent = accent,
        scale = scale,
        posterHeight = posterHeight,
        fillHeight = fillHeight,
        onClick = itemClick,
    )
}
