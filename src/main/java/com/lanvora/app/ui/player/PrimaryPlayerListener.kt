package com.lanvora.app.ui.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout

import com.lanvora.app.player.FastZapPlayer
import com.lanvora.app.player.WatchdogLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 📺 Primary player listener.
 *
 * Risposabilita':
 *  - buffering / errore / fine stream / binge countdown / resize ratio
 *  - Retry stream error fino a 3 volte prima di marcarlo fatale
 *  - Fallback URL per live stream
 *  - fix BEHIND_LIVE_WINDOW automatico (seekToDefaultPosition + prepare)
 */
class PrimaryPlayerListener internal constructor(
    private val isBuffering: MutableState<Boolean>,
    private val playerError: MutableState<String?>,
    private val state: State<PlayerUiState>,
    private val bingeCancelled: MutableState<Boolean>,
    private val bingeCountdown: MutableState<Int>,
    private val showBingeOverlay: MutableState<Boolean>,
    private val resizeMode: MutableState<Int>,
    private val player: ExoPlayer,
    private val retryJobHolder: MutableState<Job?>,
    private val retryScope: CoroutineScope,
    private val triedFallback: MutableState<Boolean>,
    private val retriesDone: MutableState<Int>
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        isBuffering.value = playbackState == Player.STATE_BUFFERING
        // Reaching READY clears any earlier error text, so a retry or fallback that succeeds hides
        // the message, and gives a later error its three retries again.
        if (playbackState == Player.STATE_READY) {
            playerError.value = null
            retriesDone.value = 0
        }
        when (playbackState) {
            Player.STATE_ENDED -> {
                if (state.value.mediaType == MediaType.SERIES
                    && state.value.nextEpisode != null
                    && !bingeCancelled.value
                ) {
                    // The binge countdown starts at 10 only when a series has a next episode and
                    // the user has not cancelled binge mode.
                    bingeCountdown.value = 10
                    showBingeOverlay.value = true
                }
            }
            else -> Unit
        }
    }

    override fun onVideoSizeChanged(size: VideoSize) {
        // Sotto i 720p riempie lo schermo (zoom), altrimenti adatta (fit)
        resizeMode.value = if (size.height > 0 && size.height < 720) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }

    override fun onPlayerError(error: PlaybackException) {
        // BehindLiveWindow → salta alla finestra più recente
        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            WatchdogLog.add("dietro la finestra live: riaggancio")
            runCatching {
                player.seekToDefaultPosition()
                player.prepare()
                player.playWhenReady = true
            }
            // This returns early, so behind-live-window errors never use up the fallback attempt
            // or the retry count.
            return
        }

        // URL fallback (live) — prova fallbackUrl una volta sola
        if (state.value.isLive && !triedFallback.value && state.value.fallbackUrl != null) {
            // The flag is set before switching, so an error on the fallback URL goes on to the
            // retries instead of looping.
            triedFallback.value = true
            WatchdogLog.add("${error.errorCodeName}: fallback HLS")
            player.setMediaItem(FastZapPlayer.createHlsMediaItem(state.value.fallbackUrl!!))
            player.prepare()
            player.playWhenReady = true
            return
        }

        // Retry semplice massimo 3 volte prima di mostrare errore.
        if (retriesDone.value < 3) {
            retriesDone.value += 1
            val tentativo = retriesDone.value
            WatchdogLog.add("${error.errorCodeName}: tentativo $tentativo/3")
            // Only one retry stays pending; a newer error cancels the earlier scheduled prepare.
            retryJobHolder.value?.cancel()
            retryJobHolder.value = retryScope.launch {
                // The backoff grows with each attempt: 800, 1600 and 2400 ms. A fourth error
                // before playback is READY again reaches the message below.
                delay(800L * tentativo)
                runCatching {
                    player.prepare()
                    player.playWhenReady = true
                }
            }
            return
        }

        playerError.value = "Errore stream: ${error.errorCodeName}"
    }
}
