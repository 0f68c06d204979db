/*
 * Animates the featured pager one page forward, staying on the last page when already there.
 */
package com.lanvora.app.ui.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToNextFeaturedPage(
    pagerState: PagerState,
    items: List<FeaturedFilm>,
) {
    pagerState.animateScrollToPage(
        (pagerState.currentPage + 1).coerceAtMost(items.lastIndex),
    )
}
