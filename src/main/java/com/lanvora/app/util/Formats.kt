package com.lanvora.app.util

import java.util.Locale

/**
 * Formattazione di tempi, bitrate ed etichette di stato.
 * Tutte le etichette sono in italiano.
 */
object Formats {

    /** Es. "2340 kbps" o "3.45 Mbps". null se il bitrate non è significativo. */
    fun bitrate(bps: Long): String? =
        if (bps <= 0L) null
        else if (bps >= 1_000_000) String.format("%.2f Mbps", bps / 1_000_000.0)
        else String.format("%d kbps", bps / 1000)

    /** Es. "01:42:18" o "42:18". */
    fun clock(ms: Long): String {
        // Zero or negative positions show "00:00" instead of negative fields.
        if (ms <= 0L) return "00:00"
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours are unpadded and only shown when nonzero, e.g. 6,138,000 ms is 6138 s, giving
        // "1:42:18".
        return if (h > 0) String.format("%d:%02d:%02d", h, m, sec)
        else String.format("%02d:%02d", m, sec)
    }

    /** Minuti mancanti se la durata è nota, altrimenti il punto da cui riprendere. */
    fun remaining(positionMs: Long, durationMs: Long): String {
        return if (durationMs > 0) {
            // Integer division truncates, so under one minute left, or a position past the
            // duration, gives 0 or less and shows "QUASI FINITO".
            val remaining = ((durationMs - positionMs) / 60_000L).toInt()
            when {
                remaining <= 0 -> "QUASI FINITO"
                remaining < 60 -> "RESTANO $remaining MIN"
                else        -> "RESTANO ${remaining / 60}H ${remaining % 60}MIN"
            }
        } else {
            val watchedMin = (positionMs / 60_000L).toInt()
            // For example, 95 minutes watched gives "RIPRENDI DA 1:35".
            if (watchedMin >= 60) "RIPRENDI DA ${watchedMin / 60}:${String.format("%02d", watchedMin % 60)}"
            else "RIPRENDI DA $watchedMin MIN"
        }
    }

    /** Tempo visto, con la percentuale se la durata è nota. */
    fun watched(positionMs: Long, durationMs: Long): String {
        val watchedS = positionMs / 1000
        val h = watchedS / 3600
        val m = (watchedS % 3600) / 60
        val durStr = if (h > 0) "${h}h ${m}min" else "${m}min"
        return if (durationMs > 0) {
            "VISTO ${percent(positionMs, durationMs)}% · $durStr"
        } else {
            "SEI A $durStr"
        }
    }

    /** Percentuale visione, limitata a 1..99; 5 se la durata non è nota. */
    fun percent(positionMs: Long, durationMs: Long): Int {
        if (durationMs <= 0L) return 5
        // Dividing as Double avoids Long overflow. The clamp keeps the value off 0 and 100: a
        // position of 0 gives 1, the full duration gives 99.
        return ((positionMs.toDouble() / durationMs) * 100.0).toInt().coerceIn(1, 99)
    }

    /** Frazione di avanzamento, limitata a 0.01..0.99; 0.05 se la durata non è nota. */
    fun progressFraction(positionMs: Long, durationMs: Long): Float {
        return if (durationMs > 0) {
            (positionMs.toFloat() / durationMs.toFloat()).coerceIn(0.01f, 0.99f)
        } else {
            0.05f
        }
    }

    /** Riga di scadenza abbonamento. */
    fun expiration(expDate: String, daysRemaining: Int, isExpired: Boolean): String {
        return when {
            isExpired -> "ABBONAMENTO SCADUTO IL $expDate".uppercase()
            // Int.MAX_VALUE marks an unlimited subscription. It is checked after isExpired, so an
            // expired flag always wins.
            daysRemaining == Int.MAX_VALUE -> "ABBONAMENTO ILLIMITATO"
            daysRemaining <= 0 -> "L'ABBONAMENTO SCADE OGGI"
            daysRemaining == 1 -> "L'ABBONAMENTO SCADE DOMANI · $expDate".uppercase()
            daysRemaining <= 7 -> "SCADE FRA $daysRemaining GIORNI · $expDate".uppercase()
            else -> "ABBONAMENTO ATTIVO FINO AL $expDate".uppercase()
        }
    }

    /**
     * Etichetta leggibile del container video dedotta dal mimeType e
     * dall'estensione dell'URL. Restituisce "sconosciuto" se c'è solo un URL
     * non riconosciuto, null se mancano sia il mimeType sia l'URL.
     */
    fun container(mimeType: String?, uri: String?): String? {
        // The query string is dropped and case lowered, so "A.M3U8?token=x" still matches ".m3u8".
        val path = uri?.substringBefore('?')?.lowercase().orEmpty()
        return when {
            mimeType == "application/x-mpegURL" || path.endsWith(".m3u8") -> "HLS"
            mimeType == "video/mp2t" || path.endsWith(".ts") -> "MPEG-TS"
            path.endsWith(".mp4") || path.endsWith(".m4v") -> "MP4"
            path.endsWith(".mkv") -> "MKV"
            path.endsWith(".mpd") -> "DASH"
            path.endsWith(".avi") -> "AVI"
            // First match wins, so known types take priority. Otherwise the MIME subtype is used,
            // e.g. "video/webm" gives "WEBM".
            !mimeType.isNullOrBlank() -> mimeType.substringAfterLast('/').uppercase()
            path.isNotBlank() -> "sconosciuto"
            else -> null
        }
    }
}
