package com.lanvora.app.data.prefs

import kotlinx.coroutines.flow.emitAll

/** Pro daný účet nejprve převezme starší oblíbené a pak vysílá jejich aktuální množinu z DataStore. */
class FavFlowFlatMapLatest(
    private val prefs: UserPrefs,
    private val kind: UserPrefs.FavoriteKind,
) {
    suspend operator fun invoke(collector: kotlinx.coroutines.flow.FlowCollector<Set<Int>>, acc: String) {
        // Legacy favorites are adopted before the store is read, so the first emitted set already
        // includes them.
        prefs.adoptLegacyFavorites(acc)
        collector.emitAll(FavFlowMap(prefs.context.dataStore.data, prefs, kind, acc))
    }
}
