package com.lanvora.app.ui.home

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

// Animates the featured pager to the next page.
internal class FeaturedHeroPagerScroll(
    val pagerState: PagerState,
    val next: Int
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Suspends until the animation ends. Another scroll on the same pager can cancel it.
        pagerState.animateScrollToPage(next)
    }
}
