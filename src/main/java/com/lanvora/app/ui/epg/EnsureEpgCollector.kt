package com.lanvora.app.ui.epg

import kotlinx.coroutines.flow.FlowCollector

/**
 * Requests EPG data around each emitted channel index.
 */
internal class EnsureEpgCollector(
    private val vm: EpgGuideViewModel,
) : FlowCollector<Int> {
    /**
     * Every emission is forwarded, repeated indices included; nothing is filtered or de-duplicated
     * here.
     */
    override suspend fun emit(value: Int) {
        vm.ensureEpgAround(value)
    }
}
