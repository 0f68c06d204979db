package com.lanvora.app.player

import android.content.Context

import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.exoplayer.upstream.DefaultAllocator

import com.lanvora.app.data.api.XtreamClient

/**
 * Builder centralizzato per i player ExoPlayer usati in tutta l'app.
 *
 * Tutti gli stream usano `EXTENSION_RENDERER_MODE_PREFER`, quindi il
 * rendering baseline e` lo stesso per Live/Vod/Series:
 *
 *  - PREFER per ffmpeg + MediaCodec (estensioni preferite, fallback decoder)
 *  - Buffer 5-30s per ammortizzare I/O spike
 *  - Back buffer 0
 */
object FastZapPlayer {

    // -------------------------------------------------------------------
    // Buffer tuning
    // -------------------------------------------------------------------
    private const val MIN_BUFFER_MS = 5_000        // 5s min (low-latency OK)
    /**
     * DefaultLoadControl requires MIN_BUFFER_MS ≤ MAX_BUFFER_MS, and both start thresholds must
     * not exceed MIN_BUFFER_MS; 500 and 2500 fit under 5000. Because time is prioritized over
     * size, 5 s is still buffered even when 48 MB is reached first.
     */
    private const val MAX_BUFFER_MS = 30_000       // 30s cap
    // Avvio rapido: il playback parte con 500ms di dati bufferizzati.
    private const val BUFFER_FOR_PLAYBACK_MS = 500
    /**
     * This is larger than the 500 ms start threshold, so after a stall playback waits for more
     * data before resuming.
     */
    private const val BUFFER_FOR_REBUFFER_MS = 2_500
    // KEYFRAME FAST-ZAP: 48MB target buffer, per aprire con keyframe vicini
    // senza buttare RAM.
    private const val TARGET_BUFFER_BYTES = 48 * 1024 * 1024
    // KEYFRAME FAST-ZAP: 0ms back buffer = libera subito i segmenti già mostrati
    // (l'utente non rivede il live con rewind, non serve cache backward).
    private const val BACK_BUFFER_MS = 0

    /**
     * Costruisce un ExoPlayer **uguale per ogni tipo di stream** (Live/Vod/
     * Series). Differenze tra i tipi sono coperte via:
     *
     *  - DefaultMediaSourceFactory -> auto-detect del formato dal MediaItem.
     *  - OkHttp condiviso con XtreamClient.
     *  - MediaItem specifici per tipo (vedi funzioni create*MediaItem).
     *
     * @param handleAudioFocus se true il player gestisce audio focus e
     *        "audio becoming noisy".
     */
    @OptIn(UnstableApi::class)
    fun build(context: Context, handleAudioFocus: Boolean = true): ExoPlayer {
        // The player may outlive the caller as the shared live instance, so only the application
        // context is held. The fallback covers contexts whose applicationContext is null.
        val appContext = context.applicationContext ?: context

        // LoadControl: buffer generoso per resilienza a burst di rete.
        // Il playback parte con 500ms di dati bufferizzati; dopo un rebuffer
        // riparte con 2.5s.
        //
        // *** KEYFRAME FAST-ZAP: allocator a blocchi da 64KB
        // (C.DEFAULT_BUFFER_SEGMENT_SIZE).
        val loadControl = DefaultLoadControl.Builder()
            .setAllocator(DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE))
            .setBufferDurationsMs(
                MIN_BUFFER_MS,
                MAX_BUFFER_MS,
                BUFFER_FOR_PLAYBACK_MS,
                BUFFER_FOR_REBUFFER_MS,
            )
            .setTargetBufferBytes(TARGET_BUFFER_BYTES)
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(BACK_BUFFER_MS, /* retainBackBufferFromKeyframe = */ false)
            .build()

        // Bandwidth estimates do not drive selection: the highest bitrate that meets the other
        // constraints is always chosen. The two flags allow switching across codecs and switches
        // with a visible discontinuity.
        val trackSelector = DefaultTrackSelector(appContext).apply {
            // Assigning parameters replaces the whole set; buildUponParameters starts from the
            // current values, so the defaults are kept.
            parameters = buildUponParameters()
                // Vogliamo SEMPRE la miglior qualità supportata dal device.
                .setForceHighestSupportedBitrate(true)
                .setAllowVideoMixedMimeTypeAdaptiveness(true)
                .setAllowVideoNonSeamlessAdaptiveness(true)
                .build()
        }

        // PREFER tries any bundled extension decoder before the platform MediaCodec. Decoder
        // fallback moves on to the next decoder when one fails to initialize.
        val renderersFactory = DefaultRenderersFactory(appContext)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true)

        // OkHttpDataSource riutilizza l'unico OkHttp client di XtreamClient,
        // condividendone il connection pool.
        val httpDataSourceFactory = OkHttpDataSource.Factory(XtreamClient.streamHttpClient)
            .setUserAgent("LanvoRa")
            .setTransferListener(StreamProbe)

        // Every player built here loads over this OkHttp factory, so StreamProbe receives network
        // bytes from all of them. That is why StreamProbe filters by URI.
        val mediaSourceFactory = DefaultMediaSourceFactory(appContext)
            .setDataSourceFactory(httpDataSourceFactory)

        // The same flag drives both audio focus and the "becoming noisy" pause. With false, the
        // player neither requests focus nor pauses when the audio output disconnects.
        return ExoPlayer.Builder(appContext)
            .setRenderersFactory(renderersFactory)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                    .build(),
                handleAudioFocus,
            )
            .setHandleAudioBecomingNoisy(handleAudioFocus)
            // *** KEYFRAME FAST-ZAP ***
            // Disabilitiamo il cambio di frame rate del display.
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            .build()
            .apply {
                // Callers only need setMediaItem and prepare. Playback then starts on its own once
                // 500 ms is buffered.
                playWhenReady = true
                // SCALE_TO_FIT (1): preserva il rapporto d'aspetto originale.
                videoScalingMode = C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            }
    }

    /**
     * `MediaItem` per stream **Live MPEG-TS Xtream**.
     * MIME type esplicito = `video/mp2t`: ExoPlayer non deve indovinare il
     * formato del flusso.
     */
    fun createTsMediaItem(url: String): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .setMimeType(MimeTypes.VIDEO_MP2T)
            .build()

    /**
     * `MediaItem` per stream **Vod / Series** su container progressive
     * (es. `.mp4`, `.mkv`). NESSUN mime type forzato: lasciamo ad ExoPlayer
     * l'auto-detect.
     */
    fun createVodMediaItem(url: String): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .build()

    /**
     * `MediaItem` per stream **Live HLS**.
     * Forza il mime `application/x-mpegURL` perche' molti URL HLS non hanno
     * un'estensione .m3u8 (es. endpoint dinamici) e l'auto-detect fallisce.
     */
    fun createHlsMediaItem(url: String): MediaItem =
        MediaItem.Builder()
            .setUri(url)
            .setMimeType(MimeTypes.APPLICATION_M3U8)
            .build()
}
