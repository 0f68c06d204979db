package com.lanvora.app.ui.player

/**
 * Telemetría del stream en reproducción.
 */
data class StreamInfo(
    val codec: String = "—",
    val resolution: String = "—",
    val fpsMeasured: Float = 0f,
    val fpsDeclared: Float = 0f,
    val bitrateMeasuredBps: Long = 0L,
    val bitrateDeclaredBps: Long = 0L,
    val color: String = "—",
    val source: String = "—",
    val audio: String = "—",
    val msSinceLastFrame: Long = -1L,   // -1 = sin valor
)
