package com.lanvora.app.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

// Records the time of the latest user interaction with the featured pager.
internal class FeaturedHeroPagerCollector(
    val lastUserInteraction: MutableState<Long>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        // Only true emissions count as interaction. false leaves the stored time untouched.
        if (value) {
            updateLastUserInteraction(lastUserInteraction, System.currentTimeMillis())
        }
    }
}
