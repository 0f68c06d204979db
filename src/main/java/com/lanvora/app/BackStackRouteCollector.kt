package com.lanvora.app

import androidx.navigation.NavBackStackEntry
import com.lanvora.app.player.SharedLivePlayer
import kotlinx.coroutines.flow.FlowCollector

/** Observa as trocas de destino do back stack. */
internal object BackStackRouteCollector : FlowCollector<NavBackStackEntry> {
    override suspend fun emit(entry: NavBackStackEntry) {
        // Destinations without a route are ignored.
        val route = entry.destination.route ?: return
        // Fora de Canais e do player, libera o player global se estiver ocioso.
        if (route != "channels" && !route.startsWith("player/")) {
            runCatching { SharedLivePlayer.releaseIfIdle() }
        }
    }
}
