package com.lanvora.app.player

import android.os.SystemClock

import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Banda LIVE misurata **solo sul canale LIVE osservato**, non
 * sul throughput aggregato del client HTTP.
 */
object StreamProbe : TransferListener {

    /**
     * startMs == 0 marks "no sample yet" for both add and measuredBps.
     */
    private var bytes = 0L
    private var startMs = 0L
    private var lastMs = 0L
    private var filtro: String? = null

    private const val WINDOW_DECAY_MS = 30_000L

    @Synchronized
    fun reset() {
        bytes = 0L
        startMs = 0L
        lastMs = 0L
        filtro = null
    }

    /** Filtra sui primi tre segmenti dell'URI senza schema e query (host + primi due segmenti del path); cambiando filtro la misura riparte da zero. */
    @Synchronized
    fun watch(uri: String?) {
        val k = chiave(uri)
        // Same key means no reset, so switching between URLs that share host and first two path
        // segments keeps the measurement.
        if (k == filtro) return
        filtro = k
        bytes = 0L; startMs = 0L; lastMs = 0L
    }

    private fun chiave(uri: String?): String? {
        val base = (uri ?: "").substringBefore('?')
        if (base.isBlank()) return null
        val parti = base.substringAfter("://", base).split('/')
        return when {
            parti.size >= 3 -> parti.take(3).joinToString("/")
            parti.isNotEmpty() -> parti.first()
            else -> null
        }
    }

    /** Banda in bit/s, o 0 se ancora non abbastanza campioni (< minWindowMs). */
    @Synchronized
    fun measuredBps(minWindowMs: Long = 3_000L): Long {
        if (startMs == 0L || bytes <= 0L) return 0L
        val dur = lastMs - startMs
        if (dur < minWindowMs) return 0L
        // Example: 3,750,000 bytes over 6,000 ms gives 3,750,000 × 8,000 / 6,000 = 5,000,000
        // bit/s.
        return (bytes * 8_000L) / dur
    }

    @Synchronized
    private fun add(n: Int) {
        val now = SystemClock.elapsedRealtime()
        if (startMs == 0L) { startMs = now; bytes = 0L }
        bytes += n
        lastMs = now
        val dur = now - startMs
        // Oltre la finestra dimezza campioni e durata
        if (dur > WINDOW_DECAY_MS) {
            // Halving both keeps the rate the same: 40 MB over 31 s becomes 20 MB over 15.5 s.
            // Older data then weighs less than new samples.
            bytes /= 2
            startMs = now - dur / 2
        }
    }

    override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        if (!isNetwork || bytesTransferred <= 0) return
        val k = filtro
        // With no filter set, every network transfer is counted.
        if (k != null && chiave(dataSpec.uri.toString()) != k) return   // altro canale (es. preview)
        add(bytesTransferred)
    }
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
}
