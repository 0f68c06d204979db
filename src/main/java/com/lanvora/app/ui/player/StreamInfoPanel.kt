/*
 * Builds and shows the player's stream diagnostics panel. rememberStreamInfo attaches a per-frame
 * listener to the ExoPlayer. The listener feeds a frame counter and the decoder's colour fields. A
 * StreamInfo snapshot is rebuilt whenever the playing item or the reload counter changes, from the
 * player's formats, video size and state plus the StreamProbe bitrate. Private helpers turn media3
 * Format and MediaFormat values into display text, falling back to dashes, zero or a MIME suffix
 * when fields are missing. StreamInfoCard lays out the snapshot in rows, prefers measured over
 * declared figures and appends recent WatchdogLog entries; ZapHintInline is a separate
 * channel-change hint.
 */
package com.lanvora.app.ui.player

import android.media.MediaFormat
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.video.VideoFrameMetadataListener
import androidx.tv.material3.Text
import com.lanvora.app.player.StreamProbe
import com.lanvora.app.player.WatchdogLog
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.textSecondary
import com.lanvora.app.util.FrameRateMeter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * Tiene [StreamInfo] aggiornato. Niente polling: fps misurati sui frame
 * reali (VideoFrameMetadataListener), il resto solo al cambio di flusso.
 * `key` = l'elemento in riproduzione (cambia a ogni zap);
 * `reloadKey` = il ricaricamento live (stesso elemento → format aggiornati).
 */
@Composable
fun rememberStreamInfo(
    player: ExoPlayer,
    key: Any?,
    isFallback: Boolean,
    reloadKey: Long,
): StreamInfo {
    // Remembered without a key, so the same meter and colour holder survive zaps. The effect below
    // must reset them for each new item.
    val fpsMeter = remember { FrameRateMeter() }
    val decColor = remember { DecoderColor() }
    // Keyed on the item: after a zap the caller gets an empty StreamInfo until the LaunchedEffect
    // below writes the first snapshot.
    val state = remember(key) { mutableStateOf(StreamInfo()) }

    // Runs on attach and again whenever the player or item changes. The previous run's onDispose
    // detaches the exact listener instance it registered.
    DisposableEffect(player, key) {
        fpsMeter.reset()
        decColor.reset()
        StreamProbe.reset() // riparte al cambio di flusso
        // The URI read is wrapped, so a failing player access yields null instead of throwing out
        // of the effect.
        StreamProbe.watch(
            runCatching { player.currentMediaItem?.localConfiguration?.uri?.toString() }.getOrNull()
        )
        // Called for each frame about to be rendered. It counts the frame and copies colour keys
        // from the decoder's output MediaFormat. A key absent from a given format leaves the
        // previous value in place.
        val listener = VideoFrameMetadataListener { _, _, _, format ->
            fpsMeter.onFrame()
            // The KEY_COLOR_* constants exist from API 24, so older devices record only the frame
            // count.
            if (format != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Any failure while reading a key is swallowed, so a malformed format cannot break
                // the frame callback.
                try {
                    if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                        decColor.standard = format.getInteger(MediaFormat.KEY_COLOR_STANDARD)
                    }
                    if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
                        decColor.transfer = format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
                    }
                    if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
                        decColor.range = format.getInteger(MediaFormat.KEY_COLOR_RANGE)
                    }
                } catch (_: Throwable) {
                }
            }
        }
        // Attach and detach are both guarded, so a player that rejects the call doesn't crash
        // composition.
        runCatching { player.setVideoFrameMetadataListener(listener) }
        onDispose { runCatching { player.clearVideoFrameMetadataListener(listener) } }
    }

    // Recomputes the snapshot once per change of reloadKey or key, never per frame. The fps and
    // bitrate shown are therefore the values read at that moment.
    LaunchedEffect(reloadKey, key) {
        // L'URL cambia sia al cambio canale sia al ricaricamento live.
        runCatching {
            StreamProbe.watch(player.currentMediaItem?.localConfiguration?.uri?.toString())
        }
        // Each player read is guarded separately, so one failing getter only blanks its own field.
        val video = runCatching { player.videoFormat }.getOrNull()
        val audio = runCatching { player.audioFormat }.getOrNull()
        val videoSize = runCatching { player.videoSize }.getOrNull()
        // Measured fps is reported only in STATE_READY; otherwise it is 0, and the card falls back
        // to the declared rate.
        val ready = runCatching { player.playbackState == Player.STATE_READY }.getOrDefault(false)
        state.value = StreamInfo(
            codec = video?.let { videoCodecLabel(it) } ?: "—",
            resolution = when {
                // The rendered videoSize wins over the track Format because it also carries the
                // pixel aspect ratio.
                videoSize != null && videoSize.width > 0 && videoSize.height > 0 -> {
                    val par = videoSize.pixelWidthHeightRatio
                    // A PAR within 0.02 of 1 counts as square. Example: 720×576 with PAR 1.4222
                    // gives "720×576 (PAR 1.42)", while PAR 1.01 gives plain "720×576". format
                    // uses the default locale, so the decimal separator may be a comma.
                    if (par > 0f && abs(par - 1f) > 0.02f) {
                        "${videoSize.width}×${videoSize.height} (PAR %.2f)".format(par)
                    } else {
                        "${videoSize.width}×${videoSize.height}"
                    }
                }
                // Falls back to the declared track dimensions while no decoded size is known.
                video != null && video.width > 0 && video.height > 0 -> "${video.width}×${video.height}"
                else -> "—"
            },
            fpsMeasured = if (ready) fpsMeter.fps() else 0f,
            fpsDeclared = video?.frameRate?.takeIf { it > 0f && it != Format.NO_VALUE.toFloat() } ?: 0f,
            bitrateMeasuredBps = StreamProbe.measuredBps(),
            bitrateDeclaredBps = video?.let { declaredBitrate(it) } ?: 0L,
            color = colorLabel(video, decColor),
            source = sourceLabel(player, isFallback),
            audio = audio?.let { audioLabel(it) } ?: "—",
            msSinceLastFrame = fpsMeter.msSinceLastFrame(),
        )
    }
    // The caller reads the state value, so each write from the effect recomposes the caller.
    return state.value
}

/**
 * Maps the sample MIME type to a name and appends any profile from profileLabel. Example:
 * video/avc with codecs "avc1.640028" gives "H.264 / AVC High". An unlisted "video/x-foo" gives
 * "X-FOO", and a null MIME gives "?".
 */
private fun videoCodecLabel(f: Format): String {
    val base = when (f.sampleMimeType) {
        MimeTypes.VIDEO_H264 -> "H.264 / AVC"
        MimeTypes.VIDEO_H265 -> "H.265 / HEVC"
        MimeTypes.VIDEO_AV1 -> "AV1"
        MimeTypes.VIDEO_VP9 -> "VP9"
        MimeTypes.VIDEO_VP8 -> "VP8"
        MimeTypes.VIDEO_DOLBY_VISION -> "Dolby Vision"
        MimeTypes.VIDEO_MP4V -> "MPEG-4"
        MimeTypes.VIDEO_MPEG2 -> "MPEG-2"
        MimeTypes.VIDEO_H263 -> "H.263"
        else -> (f.sampleMimeType ?: "?").removePrefix("video/").uppercase()
    }
    return profileLabel(f.codecs)?.let { "$base $it" } ?: base
}

/** Profilo H.264/H.265 dalla stringa codecs (RFC 6381). */
private fun profileLabel(codecs: String?): String? {
    // Only the start of the whole string is tested, so in a list like "avc1.4d401f,mp4a.40.2" the
    // video entry must come first. Lowercasing lets "AVC1.4D" match too.
    val c = codecs?.lowercase() ?: return null
    return when {
        // For avc1/avc3 the two hex digits after the dot select the profile, e.g. "avc1.42e01e"
        // gives Baseline.
        c.startsWith("avc1.42") || c.startsWith("avc3.42") -> "Baseline"
        c.startsWith("avc1.4d") || c.startsWith("avc3.4d") -> "Main"
        c.startsWith("avc1.64") || c.startsWith("avc3.64") -> "High"
        c.startsWith("avc1.58") || c.startsWith("avc3.58") -> "Extended"
        // For hvc1/hev1 the digit after the dot selects the profile, e.g. "hev1.2.4.L120" gives
        // "Main 10".
        c.startsWith("hvc1.1") || c.startsWith("hev1.1") -> "Main"
        c.startsWith("hvc1.2") || c.startsWith("hev1.2") -> "Main 10"
        else -> null
    }
}

/** Bitrate dichiarato (bit/s), priorità bitrate → average → peak. */
private fun declaredBitrate(f: Format): Long = when {
    // Format fields hold Format.NO_VALUE (-1) when unknown, so the > 0 tests skip them. Example:
    // bitrate -1 with averageBitrate 4000000 yields 4000000.
    f.bitrate > 0 -> f.bitrate.toLong()
    f.averageBitrate > 0 -> f.averageBitrate.toLong()
    f.peakBitrate > 0 -> f.peakBitrate.toLong()
    else -> 0L
}

/** Colore: preferisce ColorInfo del manifest, cade sui MediaFormat del decoder. */
private fun colorLabel(f: Format?, dec: DecoderColor): String {
    // Manifest ColorInfo is used only when at least one of its three fields maps to a label;
    // otherwise the decoder values collected per frame are used. Example: BT2020, ST2084 and
    // limited give "BT.2020 HDR10 (PQ) limited".
    val ci = f?.colorInfo
    if (ci != null) {
        val space = when (ci.colorSpace) {
            C.COLOR_SPACE_BT709 -> "BT.709"
            C.COLOR_SPACE_BT601 -> "BT.601"
            C.COLOR_SPACE_BT2020 -> "BT.2020"
            else -> null
        }
        val transfer = when (ci.colorTransfer) {
            C.COLOR_TRANSFER_SDR -> "SDR"
            C.COLOR_TRANSFER_ST2084 -> "HDR10 (PQ)"
            C.COLOR_TRANSFER_HLG -> "HLG HDR"
            else -> null
        }
        val range = when (ci.colorRange) {
            C.COLOR_RANGE_FULL -> "full"
            C.COLOR_RANGE_LIMITED -> "limited"
            else -> null
        }
        val fromManifest = listOfNotNull(space, transfer, range)
        if (fromManifest.isNotEmpty()) return fromManifest.joinToString(" ")
    }
    // Decoder fields are filled by the frame listener. When none of the three match a known
    // constant, the result is "—".
    val space = when (dec.standard) {
        MediaFormat.COLOR_STANDARD_BT709 -> "BT.709"
        MediaFormat.COLOR_STANDARD_BT601_PAL -> "BT.601 PAL"
        MediaFormat.COLOR_STANDARD_BT601_NTSC -> "BT.601 NTSC"
        MediaFormat.COLOR_STANDARD_BT2020 -> "BT.2020"
        else -> null
    }
    val transfer = when (dec.transfer) {
        MediaFormat.COLOR_TRANSFER_LINEAR -> "lineare"
        MediaFormat.COLOR_TRANSFER_SDR_VIDEO -> "SDR"
        MediaFormat.COLOR_TRANSFER_ST2084 -> "HDR10 (PQ)"
        MediaFormat.COLOR_TRANSFER_HLG -> "HLG HDR"
        else -> null
    }
    val range = when (dec.range) {
        MediaFormat.COLOR_RANGE_FULL -> "full"
        MediaFormat.COLOR_RANGE_LIMITED -> "limited"
        else -> null
    }
    val detail = listOfNotNull(space, transfer, range)
    return if (detail.isEmpty()) "—" else detail.joinToString(" ")
}

/** Sorgente: protocollo + container dal mimeType o dall'URL. */
private fun sourceLabel(player: ExoPlayer, isFallback: Boolean): String {
    val mediaItem = runCatching { player.currentMediaItem }.getOrNull()
    val uri = mediaItem?.localConfiguration?.uri?.toString().orEmpty()
    // The query string is dropped and case is ignored, so "…/Live.M3U8?token=x" is recognised as
    // HLS by its extension.
    val clean = uri.substringBefore('?').lowercase()
    val declaredMime = mediaItem?.localConfiguration?.mimeType
    // Order matters. A declared HLS or TS MIME type wins first, then the known extensions. Only
    // after those is any other declared MIME used, shown as its uppercase subtype, e.g.
    // "application/dash+xml" gives "DASH+XML".
    val proto = when {
        declaredMime == MimeTypes.APPLICATION_M3U8 || clean.endsWith(".m3u8") -> "HLS"
        declaredMime == MimeTypes.VIDEO_MP2T || clean.endsWith(".ts") -> "MPEG-TS"
        clean.endsWith(".mp4") || clean.endsWith(".m4v") -> "MP4"
        clean.endsWith(".mkv") -> "MKV"
        clean.endsWith(".mpd") -> "DASH"
        clean.endsWith(".avi") -> "AVI"
        declaredMime != null -> declaredMime.substringAfterLast('/').uppercase()
        // This branch is reached only when there is no declared MIME. It returns early, so an item
        // with no URI shows "—" without the fallback suffix.
        uri.isBlank() -> return "—"
        else -> "sconosciuto"
    }
    return if (isFallback) "$proto (fallback)" else proto
}

private fun audioLabel(f: Format): String {
    // Unlisted types fall back to the uppercase subtype, as for video.
    val codec = when (f.sampleMimeType) {
        MimeTypes.AUDIO_AAC -> "AAC"
        MimeTypes.AUDIO_AC3 -> "AC-3"
        MimeTypes.AUDIO_E_AC3 -> "E-AC-3"
        MimeTypes.AUDIO_E_AC3_JOC -> "E-AC-3 JOC"
        MimeTypes.AUDIO_MPEG -> "MP3"
        MimeTypes.AUDIO_MPEG_L2 -> "MP2"
        MimeTypes.AUDIO_DTS -> "DTS"
        MimeTypes.AUDIO_DTS_HD -> "DTS-HD"
        MimeTypes.AUDIO_OPUS -> "Opus"
        MimeTypes.AUDIO_VORBIS -> "Vorbis"
        MimeTypes.AUDIO_FLAC -> "FLAC"
        MimeTypes.AUDIO_AC4 -> "AC-4"
        else -> (f.sampleMimeType ?: "?").removePrefix("audio/").uppercase()
    }
    // Channel counts map to layout names. Unknown (NO_VALUE) or zero counts drop out of the label;
    // other counts show as, e.g., "3ch".
    val ch = when (f.channelCount) {
        6 -> "5.1"
        8 -> "7.1"
        2 -> "stereo"
        1 -> "mono"
        Format.NO_VALUE, 0 -> null
        else -> "${f.channelCount}ch"
    }
    // Integer division truncates, so 44100 Hz shows as "44 kHz".
    val rate = f.sampleRate.takeIf { it > 0 }?.let { "${it / 1000} kHz" }
    // Blank tags and "und" (undetermined language) are dropped. Example: AAC, 2 channels, 48000
    // Hz, "ita" gives "AAC · stereo · 48 kHz · ITA".
    val lang = f.language?.takeIf { it.isNotBlank() && it != "und" }?.uppercase()
    return listOfNotNull(codec, ch, rate, lang).joinToString(" · ")
}

/** Card del pannello info: label + valore su una riga sola. */
@Composable
fun StreamInfoCard(info: StreamInfo, modifier: Modifier = Modifier) {
    // The width is capped at 304dp, and every row shares it; long values are cut short by
    // InfoRow's ellipsis.
    Column(
        modifier = modifier
            .widthIn(max = 304.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xE60A0A0A))
            .padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 11.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(width = 3.dp, height = 13.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(passionRed)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                "INFO STREAM",
                color = Color.White,
                fontSize = 11.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 1.2.sp,
            )
        }
        Spacer(Modifier.height(9.dp))
        InfoRow("CODEC", info.codec)
        InfoRow("RISOLUZIONE", info.resolution)
        InfoRow(
            "FRAME RATE",
            when {
                // The measured rate is preferred and gets the highlight dot. The declared rate is
                // shown without the dot, and with neither the row reads "misurazione…".
                info.fpsMeasured > 0f -> "%.2f fps".format(info.fpsMeasured)
                info.fpsDeclared > 0f -> "%.2f fps".format(info.fpsDeclared)
                else -> "misurazione…"
            },
            highlight = info.fpsMeasured > 0f,
        )
        InfoRow(
            "BITRATE",
            when {
                // Bitrate follows the same precedence: the StreamProbe measurement first, then the
                // declared track bitrate.
                info.bitrateMeasuredBps > 0L -> formatBitrate(info.bitrateMeasuredBps)
                info.bitrateDeclaredBps > 0L -> formatBitrate(info.bitrateDeclaredBps)
                else -> "misurazione…"
            },
            highlight = info.bitrateMeasuredBps > 0L,
        )
        InfoRow("COLORE", info.color)
        InfoRow("AUDIO", info.audio)
        InfoRow("SORGENTE", info.source)
        Spacer(Modifier.height(9.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(passionRed)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                "misurato dal player in tempo reale",
                color = textSecondary,
                fontSize = 9.sp,
            )
        }
        // Ultimi 3 recuperi del watchdog, il più recente in cima.
        val recoveries = WatchdogLog.snapshot()
        if (recoveries.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "ULTIMI RECUPERI",
                color = textSecondary,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.6.sp,
            )
            Spacer(Modifier.height(2.dp))
            // Times are formatted as a 24-hour clock in the default time zone. The formatter is
            // created anew each time this block composes.
            val fmt = SimpleDateFormat("HH:mm:ss", Locale.ITALIAN)
            // Entries are destructured as (timestamp, text) pairs, with the timestamp given to
            // Date as epoch milliseconds. takeLast(3).asReversed() shows the final three entries
            // of the snapshot, last one first, and each entry wraps to at most two lines.
            recoveries.takeLast(3).asReversed().forEach { (ts, entry) ->
                Text(
                    "${fmt.format(Date(ts))} — $entry",
                    modifier = Modifier.padding(vertical = 1.dp),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 9.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
private fun InfoRow(label: String, value: String, highlight: Boolean = false) {
    // The label column is fixed at 92dp so values line up across rows. The value takes the
    // remaining width through weight and is clipped to one line.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            Modifier.width(92.dp),
            color = textSecondary,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.6.sp,
        )
        Text(
            value,
            Modifier.weight(1f),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The dot marks a value measured live rather than declared.
        if (highlight) {
            Spacer(Modifier.width(6.dp))
            Box(
                Modifier
                    .size(5.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(passionRed)
            )
        }
    }
}

/** Bitrate umano: Mbps dal megabit in su, altrimenti kbps. */
private fun formatBitrate(bps: Long): String =
    if (bps >= 1_000_000L) "%.2f Mbps".format(bps / 1_000_000.0)
    else "%d kbps".format(bps / 1000L)

/** Suggerimento compatto per il cambio canale con le frecce su/giù. */
@Composable
fun ZapHintInline(modifier: Modifier = Modifier, compact: Boolean = false) {
    // compact only shrinks both fonts by 1sp. The content is right-aligned within whatever width
    // the modifier gives.
    Row(
        modifier,
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "↑↓",
            color = Color.White,
            fontSize = if (compact) 11.sp else 12.sp,
            fontWeight = FontWeight.Black,
        )
        Spacer(Modifier.width(5.dp))
        Text(
            "cambia canale",
            color = textSecondary,
            fontSize = if (compact) 9.sp else 10.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
