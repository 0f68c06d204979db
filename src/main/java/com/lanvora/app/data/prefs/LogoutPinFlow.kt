/*
 * Turns a preferences stream into logout PIN values, collecting upstream once per collect call
 * through LogoutPinCollector.
 */
package com.lanvora.app.data.prefs

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** PIN для выхода. null — не задан. */
class LogoutPinFlow(
    private val upstream: Flow<Preferences>,
    private val prefs: UserPrefs,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // This suspends until upstream completes or is cancelled.
        upstream.collect(LogoutPinCollector(collector, prefs))
    }
}
