/*
 * Animates the pager one page back, never going below page 0.
 */
package com.lanvora.app.ui.home

import androidx.compose.foundation.pager.PagerState

internal suspend fun scrollToPreviousFeaturedPage(pagerState: PagerState) {
    pagerState.animateScrollToPage((pagerState.currentPage - 1).coerceAtLeast(0))
}
