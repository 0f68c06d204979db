/*
 * Wraps a call to categoriesSidebarItems in an object of type (TvLazyListScope) -> Unit, so the
 * sidebar's item builder can be handed to a lazy list with all of its inputs already captured.
 */
package com.lanvora.app.ui.channels

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListScope
import com.lanvora.app.data.api.models.LiveCategory

class CategoriesSidebarItemsLambda(
    private val categories: List<LiveCategory>,
    private val selectedIndex: Int?,
    private val count: Int,
    private val firstFocus: FocusRequester,
    private val secondFocus: FocusRequester,
    private val visibleIds: Set<String>,
    private val counts: Map<String, Int>,
    private val scale: Float,
    private val onChannelClick: (Int, String) -> Unit,
    private val onCategorySelected: (String) -> Unit,
    private val onFocus: (Int) -> Unit,
    private val expanded: MutableState<Boolean>,
) : (TvLazyListScope) -> Unit {
    override fun invoke(scope: TvLazyListScope) {
        // Arguments go by position in constructor order, with the scope last. The two
        // FocusRequesters share a type, so swapping their order would still compile but send focus
        // to the wrong target.
        categoriesSidebarItems(categories, selectedIndex, count, firstFocus, secondFocus, visibleIds, counts, scale, onChannelClick, onCategorySelected, onFocus, expanded, scope)
    }
}
