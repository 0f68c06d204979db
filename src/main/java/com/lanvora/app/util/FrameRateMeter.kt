package com.lanvora.app.util

/**
 * Misura i frame renderizzati al secondo su una finestra temporale.
 *
 * [fps][minWindowNs] calcola il valore sulla finestra corrente:
 * - sotto la finestra minima (1.5s) restituisce 0;
 * - oltre [WINDOW_DECAY_NS] il conteggio e la finestra vengono dimezzati,
 *   così il passato pesa sempre meno.
 *
 * [msSinceLastFrame] misura da quanto non arriva un frame.
 *
 * @param now orologio iniettato (nanosecondi), di default [System.nanoTime].
 */
class FrameRateMeter(private val now: () -> Long = { System.nanoTime() }) {

    private var frames = 0L
    private var startNs = 0L
    private var lastNs = 0L

    @Synchronized
    fun onFrame() {
        val n = now()
        // The first frame only opens the window and is not counted, since the rate is frames per
        // interval after it.
        if (startNs == 0L) {
            startNs = n
            lastNs = n
            frames = 0L
            return
        }
        frames++
        lastNs = n
        // Halving both the count and the span keeps the current rate unchanged: 1200 frames over
        // 40 s becomes 600 over 20 s, still 30 fps. Older frames weigh less from then on.
        if (n - startNs > WINDOW_DECAY_NS) {
            frames /= 2
            startNs = n - (n - startNs) / 2
        }
    }

    /** Azzera il contatore: la misurazione riparte da capo. */
    @Synchronized
    fun reset() {
        frames = 0L
        startNs = 0L
        lastNs = 0L
    }

    /** Ms da quando non arriva un frame; -1 senza nessun frame misurato. */
    @Synchronized
    fun msSinceLastFrame(): Long =
        if (lastNs == 0L) -1L else (now() - lastNs) / 1_000_000L

    @Synchronized
    fun fps(minWindowNs: Long = MIN_WINDOW_NS): Float {
        if (startNs == 0L || frames <= 0L) return 0f
        val span = lastNs - startNs
        // Returns 0 until at least 1.5 s of frames has been covered.
        if (span < minWindowNs) return 0f
        return (frames * 1_000_000_000.0 / span).toFloat()
    }

    companion object {
        /** Sotto questa finestra la stima non e' ancora affidabile (1.5s). */
        const val MIN_WINDOW_NS = 1_500_000_000L
        /** Oltre questo lasso il conteggio viene dimezzato. */
        const val WINDOW_DECAY_NS = 20_000_000_000L
    }
}
