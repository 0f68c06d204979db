package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Флоу ID каналов мультипросмотра из CSV строки; нечисловые элементы пропускаются. */
class MultiviewChannelsFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<List<Int>> {
    /**
     * One list per upstream snapshot, even when the channel entry itself is unchanged.
     */
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        upstream.collect(MultiviewChannelsCollector(collector, prefs))
    }
}
