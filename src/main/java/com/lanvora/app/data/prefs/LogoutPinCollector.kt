/*
 * Forwards the stored logout PIN from each preferences snapshot unchanged, emitting null while no
 * PIN key is present.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LogoutPinCollector(
    private val collector: FlowCollector<String?>,
    private val prefs: UserPrefs,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[prefs.logoutPinKey])
    }
}
