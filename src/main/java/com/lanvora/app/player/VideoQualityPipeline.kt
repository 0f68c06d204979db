package com.lanvora.app.player

import androidx.media3.common.Effect
import androidx.media3.effect.Presentation

/**
 * Costruisce la pipeline di **Presentation effects** video.
 *
 * Funzioni:
 * 1. **Presentation (16:9)**: forza il rettangolo di output a 16:9.
 */
object VideoQualityPipeline {

    /**
     * `Presentation` 16:9 tramite la factory `Presentation.createForAspectRatio(ratio, layout)`.
     * Layout = `LAYOUT_SCALE_TO_FIT` (il frame viene riscalato per stare nel
     * rettangolo, senza tagli ne' deformazioni).
     */
    fun buildEffects(): List<Effect> = listOf(
        Presentation.createForAspectRatio(
            16f / 9f,
            Presentation.LAYOUT_SCALE_TO_FIT,
        ),
    )
}
