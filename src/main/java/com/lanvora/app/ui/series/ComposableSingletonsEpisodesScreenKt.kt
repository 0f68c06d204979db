package com.lanvora.app.ui.series

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Etichette dei due pulsanti della scelta riprendi / ricomincia. The name is the one the compiler
 * gives a file named EpisodesScreen.kt, so the screen itself lives in SeriesEpisodesScreen.kt.
 */
object `ComposableSingletons$EpisodesScreenKt` {
    /** Pulsante che riprende dalla posizione salvata. */
    internal val resumeLabel: @Composable RowScope.() -> Unit = {
        Text("RIPRENDI", fontSize = 12.sp)
    }

    /** Pulsante che riparte dall'inizio. */
    internal val restartLabel: @Composable RowScope.() -> Unit = {
        Text("RICOMINCIA", fontSize = 12.sp)
    }
}
