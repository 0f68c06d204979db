package com.lanvora.app

/** Nomi delle rotte condivisi tra i file del grafo di navigazione. */
internal object Routes {
    const val HOME = "home"
}
