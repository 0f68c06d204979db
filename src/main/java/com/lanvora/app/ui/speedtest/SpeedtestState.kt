package com.lanvora.app.ui.speedtest

/**
 * Stato dello speedtest: fase, server e cliente, ping/jitter, avanzamento della fase in corso,
 * throughput istantaneo e risultati finali (null finché non misurati).
 */
data class SpeedtestState(
    val phase: Phase = Phase.IDLE,
    val activeThreads: Int = 0,
    val serverName: String? = null,
    val clientLocation: String? = null,
    val clientIp: String? = null,
    val clientIsp: String? = null,
    val pingMs: Int? = null,
    val jitterMs: Int? = null,
    val progress: Float = 0f,
    val currentMbps: Float = 0f,
    val downloadMbps: Float? = null,
    val uploadMbps: Float? = null,
    val error: String? = null,
) {
    enum class Phase { IDLE, GEO, PING, DOWNLOAD, UPLOAD, DONE, ERROR }
}
