/*
 * Settings tools row that toggles the sport tracker, reading both its subtitle and its on state
 * from state.sportTrackerEnabled and sending clicks to the view model.
 */
package com.lanvora.app.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

internal class ToolsSportTrackerItem(private val state: SettingsUiState, private val vm: SettingsViewModel) {
    @Composable
    operator fun invoke(item: TvLazyListItemScope) {
        // The trailing lambda is the click handler. The row keeps showing the captured state until
        // a new item is built with updated state.
        ActionRow(
            Icons.Rounded.SportsSoccer,
            "Sport Tracker",
            if (state.sportTrackerEnabled) "ATTIVO — Notifica 5s prima delle partite (tocca OK per andare al canale)" else "SPENTO — Abilita per ricevere notifiche prima degli eventi sportivi",
            isOn = state.sportTrackerEnabled
        ) { vm.toggleSportTracker() }
    }
}
