package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow

/** Převádí preference na množinu ID oblíbených pro daný druh a účet. */
class FavFlowMap(
    private val source: Flow<Preferences>,
    private val prefs: UserPrefs,
    private val kind: UserPrefs.FavoriteKind,
    private val acc: String,
) : Flow<Set<Int>> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<Set<Int>>) {
        // Every preferences snapshot is mapped again for this kind and account, so even equal sets
        // are re-emitted.
        source.collect(FavFlowMapCollector(collector, prefs, kind, acc))
    }
}
