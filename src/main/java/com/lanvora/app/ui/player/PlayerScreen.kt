/*
 * Shows full-screen video for live channels, films and episodes. PlayerScreen starts the view
 * model load that matches the media type. Once the state publishes a primary URL, it obtains a
 * player: the shared live player for live, or a privately built ExoPlayer prepared at the resume
 * position for films and episodes. PlayerContent then wraps that player with listeners, lifecycle
 * saving, a 500 ms position poll and remote-key handling around a PlayerView. It layers the
 * banner, controls, info card, up-next card and error box according to remembered flags that the
 * listeners and key handlers share. Positions are saved on user pause, on app pause or stop, and
 * when the content leaves composition.
 */
package com.lanvora.app.ui.player

import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.lanvora.app.player.FastZapPlayer
import com.lanvora.app.player.SharedLivePlayer
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.TextSecondary
import com.lanvora.app.util.Formats
import com.lanvora.app.util.KeepScreenOnEffect
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Player a schermo intero per live, film ed episodi.
 * Live: player condiviso ([SharedLivePlayer]), TS con fallback HLS, zapping su/giù nella categoria.
 * Film/episodi: player proprio, ripresa dalla posizione della rotta (0 = dall'inizio),
 * posizione salvata a pausa, stop e uscita; per gli episodi il conto alla rovescia "Prossimo episodio".
 */
@Composable
fun PlayerScreen(
    mediaType: MediaType,
    streamId: Int = 0,
    vodId: Int = 0,
    vodExt: String? = "mp4",
    seriesEpisodeId: String? = "",
    seriesExt: String? = "mp4",
    resume: Long = 0L,
    title: String? = "",
    seriesId: Int? = null,
    onNextEpisode: (String, String, String) -> Unit = { _, _, _ -> },
    onBack: () -> Unit,
    viewModel: PlayerViewModel = viewModel(),
) {
    val context = LocalContext.current
    // The State object itself, not just its value, is passed down, so callbacks that outlive this
    // composition can read state.value when they run instead of the snapshot held in ui.
    val state = viewModel.state.collectAsState()
    val ui = state.value

    // Keyed on the ids, so new route arguments restart the load. A null extension falls back to
    // mp4 and a null title to an empty string, and only the episode load receives seriesId.
    LaunchedEffect(mediaType, streamId, vodId, seriesEpisodeId) {
        when (mediaType) {
            MediaType.LIVE -> viewModel.loadLive(streamId)
            MediaType.VOD -> viewModel.loadVod(vodId, vodExt ?: "mp4", resume, title.orEmpty())
            MediaType.SERIES -> viewModel.loadEpisode(seriesEpisodeId.orEmpty(), seriesExt ?: "mp4", resume, title.orEmpty(), seriesId)
        }
    }

    // Il player nasce al primo URL: live = quello condiviso, film/episodi = uno proprio.
    val playerHolder = remember { mutableStateOf<ExoPlayer?>(null) }
    // Runs for every new primary URL the view model publishes, including live zaps. A null URL
    // leaves the current player untouched.
    LaunchedEffect(ui.primaryUrl) {
        val url = ui.primaryUrl ?: return@LaunchedEffect
        // For live, the channel id comes from the state's current channel when known, so after a
        // zap the shared player is acquired for the zapped channel rather than for the route's
        // streamId.
        if (mediaType == MediaType.LIVE) {
            // Stesso canale già in onda sul player condiviso: nessun ricaricamento.
            playerHolder.value = SharedLivePlayer.acquire(context, ui.currentChannel?.streamId ?: streamId, url)
        } else {
            // The film or episode player is built only once and kept in playerHolder. Later URLs
            // reuse it, replacing the media item and preparing again.
            val p = playerHolder.value ?: FastZapPlayer.build(context).also { playerHolder.value = it }
            // The start position comes from the state, where 0 means from the beginning.
            p.setMediaItem(FastZapPlayer.createVodMediaItem(url), ui.resumePositionMs)
            p.prepare()
        }
    }

    BackHandler(onBack = onBack)

    // With no player yet, the spinner shows unless the state already carries an error. Once a
    // player exists, errors are drawn inside PlayerContent instead.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        val player = playerHolder.value
        if (player != null) {
            PlayerContent(player, mediaType, title.orEmpty(), state, viewModel, onNextEpisode, onBack)
        } else if (ui.error == null) {
            CircularProgressIndicator(color = PassionRed, modifier = Modifier.align(Alignment.Center))
        } else {
            ErrorOverlay(ui.error)
        }
    }
}

/**
 * The opt-in covers the Media3 APIs marked unstable that are used here, such as the PlayerView
 * resize mode.
 */
@OptIn(UnstableApi::class)
@Composable
private fun BoxScope.PlayerContent(
    player: ExoPlayer,
    mediaType: MediaType,
    title: String,
    state: State<PlayerUiState>,
    viewModel: PlayerViewModel,
    onNextEpisode: (String, String, String) -> Unit,
    onBack: () -> Unit,
) {
    // ui is this composition's snapshot; listeners, effects and dispose callbacks read state.value
    // or the holders below instead.
    val ui = state.value
    val lifecycleOwner = LocalLifecycleOwner.current
    val retryScope = rememberCoroutineScope()
    // Lets the dispose callbacks, whose effects are keyed on Unit, reach the player from the
    // latest composition.
    val currentPlayerState = rememberUpdatedState(player)

    // These holders go to PrimaryPlayerListener together with the player and retryScope, so
    // whatever it writes reaches the overlays drawn here.
    val isBuffering = remember { mutableStateOf(false) }
    val playerError = remember { mutableStateOf<String?>(null) }
    val bingeCancelled = remember { mutableStateOf(false) }
    val bingeCountdown = remember { mutableStateOf(0) }
    val showBingeOverlay = remember { mutableStateOf(false) }
    val resizeMode = remember { mutableStateOf(AspectRatioFrameLayout.RESIZE_MODE_FIT) }
    val retryJobHolder = remember { mutableStateOf<Job?>(null) }
    val triedFallback = remember { mutableStateOf(false) }
    val retriesDone = remember { mutableStateOf(0) }
    val primaryListenerHolder = remember { mutableStateOf<Player.Listener?>(null) }
    // Last positive position and duration seen by the poll, kept as fallbacks when the player
    // later reports zero or an unknown duration.
    val lastGoodPosMs = remember { mutableLongStateOf(0L) }
    val lastGoodDurMs = remember { mutableLongStateOf(0L) }
    // Changed on each READY so the info card can be recomputed.
    val reloadKey = remember { mutableLongStateOf(0L) }

    // Seeded from the player because a shared live player may already be playing when this screen
    // appears.
    val isPlaying = remember { mutableStateOf(player.isPlaying) }
    val positionMs = remember { mutableLongStateOf(0L) }
    val durationMs = remember { mutableLongStateOf(0L) }
    val showControls = remember { mutableStateOf(false) }
    val showInfo = remember { mutableStateOf(false) }
    // The live banner starts visible and hides itself after 5 s.
    val showBanner = remember { mutableStateOf(true) }

    // Keyed on Unit, so the listener is added once per visit. For live, the screen also registers
    // as a consumer of the shared player and marks fullscreen as active. The dispose helper
    // receives the listener holder, media type and latest player for the teardown.
    DisposableEffect(Unit) {
        val listener = PrimaryPlayerListener(
            isBuffering, playerError, state, bingeCancelled, bingeCountdown, showBingeOverlay,
            resizeMode, player, retryJobHolder, retryScope, triedFallback, retriesDone,
        )
        player.addListener(listener)
        primaryListenerHolder.value = listener
        if (mediaType == MediaType.LIVE) {
            SharedLivePlayer.addConsumer()
            SharedLivePlayer.fullscreenActive = true
        }
        releasePlayerOnDispose(primaryListenerHolder, mediaType, currentPlayerState)
    }
    // Hands the poll's last good position and duration to the save on leave, together with the
    // latest player.
    DisposableEffect(Unit) {
        saveResumeOnDispose(viewModel, state, currentPlayerState, lastGoodPosMs, lastGoodDurMs)
    }

    // Stato per controlli e pannello info; READY rinnova la foto del flusso.
    DisposableEffect(player) {
        // Keyed on player, so a different instance gets its own listener and the old one is
        // removed.
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) { isPlaying.value = playing }
            override fun onPlaybackStateChanged(playbackState: Int) {
                // READY is reached on first load and again after buffering or seeking, and each
                // time it bumps reloadKey.
                if (playbackState == Player.STATE_READY) reloadKey.longValue++
            }
        }
        player.addListener(listener)
        onDispose { player.removeListener(listener) }
    }

    // Does nothing for live. Duration falls back to the last good value when the player reports 0
    // or an unknown (negative) value. Positions up to 500 ms are not saved: 300 ms just after
    // start is ignored, while 12 000 ms with an unknown duration saves (12 000, lastGoodDurMs).
    fun saveNow() {
        if (state.value.isLive) return
        val pos = player.currentPosition
        val dur = player.duration.takeIf { it > 0L } ?: lastGoodDurMs.longValue
        if (pos > 500L) viewModel.saveResumePosition(pos, dur)
    }

    // Posizione salvata a pausa e stop dell'app.
    DisposableEffect(lifecycleOwner) {
        // Both ON_PAUSE and ON_STOP save, so leaving the app records the position even if the
        // screen is not disposed.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP) saveNow()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The helper returns the onDispose result that removes this observer.
        removeObserverOnDispose(lifecycleOwner, observer)
    }

    // Nuovo URL (zap): tentativi e fallback ripartono da zero.
    LaunchedEffect(ui.primaryUrl) {
        // Any retry pending for the previous URL is cancelled before the counters reset. The error
        // is cleared so the old channel's message disappears, and the banner reappears for the new
        // channel.
        retryJobHolder.value?.cancel()
        triedFallback.value = false
        retriesDone.value = 0
        playerError.value = null
        showBanner.value = true
    }

    // Polls twice a second for the progress bar, and stops when the player key changes or the
    // content leaves composition. Duration is clamped to 0 because the player reports a negative
    // value while it is unknown.
    LaunchedEffect(player) {
        while (true) {
            positionMs.longValue = player.currentPosition
            durationMs.longValue = player.duration.coerceAtLeast(0L)
            // Only positive readings update the last good values, so a reset to 0 does not wipe
            // them.
            if (positionMs.longValue > 0L) lastGoodPosMs.longValue = positionMs.longValue
            if (durationMs.longValue > 0L) lastGoodDurMs.longValue = durationMs.longValue
            delay(500)
        }
    }

    // currentIndex is also a key, so zapping while the banner is already visible restarts the 5 s
    // timer.
    LaunchedEffect(showBanner.value, ui.currentIndex) {
        if (showBanner.value) { delay(5_000); showBanner.value = false }
    }
    // Controls auto-hide after 5 s only while playing; when paused they stay up until dismissed.
    // Toggling either key restarts the timer.
    LaunchedEffect(showControls.value, isPlaying.value) {
        if (showControls.value && isPlaying.value) { delay(5_000); showControls.value = false }
    }

    // "Prossimo episodio": 10 secondi, poi parte da solo se non annullato.
    LaunchedEffect(showBingeOverlay.value) {
        // Starts only when the overlay turns on; turning it off changes the key and cancels the
        // loop midway.
        if (!showBingeOverlay.value) return@LaunchedEffect
        // Counts down one per second, so a value of 10 reaches 0 after ten seconds.
        while (bingeCountdown.value > 0) {
            delay(1_000)
            bingeCountdown.value--
        }
        // Reads the latest state. With no next episode, or after ANNULLA has set the cancelled
        // flag, nothing starts.
        val next = state.value.nextEpisode ?: return@LaunchedEffect
        if (!bingeCancelled.value) {
            showBingeOverlay.value = false
            onNextEpisode(next.episodeId, next.extension, next.title)
        }
    }

    // The screen stays on only while the player is actually playing.
    KeepScreenOnEffect(enabled = isPlaying.value)

    val focusRequester = remember { FocusRequester() }
    // Senza controlli il fuoco torna allo schermo, che riceve i tasti.
    LaunchedEffect(showControls.value) { if (!showControls.value) runCatching { focusRequester.requestFocus() } }

    // Pausing also saves the position immediately.
    val onPlayPause = {
        if (player.isPlaying) { player.pause(); saveNow() } else player.play()
    }
    // Backward jumps clamp at zero, so at 4 s the player seeks to 0. Forward jumps are left to the
    // player to bound.
    val onSeekBack = { player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L)) }
    val onSeekForward = { player.seekTo(player.currentPosition + 10_000L) }
    // The state error is cleared before zapping so the old channel's error does not stay over the
    // new one.
    val zap = { next: Boolean ->
        viewModel.clearError()
        if (next) viewModel.zapNext() else viewModel.zapPrev()
    }

    // This box is the focus target that receives remote keys whenever the controls are hidden.
    // Only KeyDown is handled, so each press acts once.
    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(focusRequester)
            .onKeyEvent { e ->
                if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                // Con i controlli aperti le frecce muovono il fuoco tra i pulsanti.
                if (showControls.value && e.key in setOf(Key.DirectionUp, Key.DirectionDown, Key.DirectionLeft, Key.DirectionRight)) {
                    // Returning false lets the focus system move between the overlay buttons.
                    return@onKeyEvent false
                }
                when (e.key) {
                    // Up, down and the channel keys zap only on live; for films and episodes they
                    // fall through unconsumed.
                    Key.DirectionUp, Key.ChannelUp -> if (ui.isLive) { zap(true); true } else false
                    Key.DirectionDown, Key.ChannelDown -> if (ui.isLive) { zap(false); true } else false
                    // Left and right seek 10 s and reveal the controls for films and episodes
                    // only; on live they stay unhandled.
                    Key.DirectionLeft -> if (!ui.isLive) { onSeekBack(); showControls.value = true; true } else false
                    Key.DirectionRight -> if (!ui.isLive) { onSeekForward(); showControls.value = true; true } else false
                    // Play/pause is consumed for every media type and always reveals the controls.
                    Key.MediaPlayPause -> { onPlayPause(); showControls.value = true; true }
                    Key.Info, Key.Menu -> { showInfo.value = !showInfo.value; true }
                    // Center toggles the controls; on live it also re-shows the banner, which
                    // restarts its timer.
                    Key.DirectionCenter, Key.Enter -> {
                        if (ui.isLive) showBanner.value = true
                        showControls.value = !showControls.value
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                // Click or tap toggles the controls, with no ripple.
                showControls.value = !showControls.value
            },
    ) {
        // The built-in controller is off because ControlsOverlay draws its own. update re-applies
        // the player and resizeMode on recomposition, so a resize mode changed by the listener
        // takes effect. onRelease detaches the player from the view.
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).also {
                    it.useController = false
                    it.player = player
                }
            },
            update = {
                it.player = player
                it.resizeMode = resizeMode.value
            },
            modifier = Modifier.fillMaxSize(),
            onRelease = { it.player = null },
        )

        // The buffering spinner is hidden while any error from the player is shown.
        if (isBuffering.value && playerError.value == null) {
            CircularProgressIndicator(color = PassionRed, modifier = Modifier.align(Alignment.Center))
        }

        // On live, the banner also appears whenever the controls are open.
        if (ui.isLive && (showBanner.value || showControls.value)) {
            LiveBanner(ui, Modifier.align(Alignment.BottomCenter))
        }

        if (showControls.value) {
            // The title prefers the state's currentName, such as a zapped channel's name, over the
            // route title.
            ControlsOverlay(
                title = ui.currentName.ifBlank { title },
                isPlaying = isPlaying.value,
                isLive = ui.isLive,
                positionMs = positionMs.longValue,
                durationMs = durationMs.longValue,
                onPlayPause = onPlayPause,
                onSeekBack = onSeekBack,
                onSeekForward = onSeekForward,
                onBack = onBack,
                onInfo = { showInfo.value = !showInfo.value },
                onDismiss = { showControls.value = false },
            )
        }

        if (showInfo.value) {
            // The URL, the fallback flag and reloadKey are all passed in, so the card reflects the
            // stream in use after a fallback or a new READY.
            val info = rememberStreamInfo(player, ui.primaryUrl, triedFallback.value, reloadKey.longValue)
            StreamInfoCard(info, Modifier.align(Alignment.TopEnd).padding(20.dp))
        }

        val next = ui.nextEpisode
        // Shown only when a next episode exists. GUARDA ORA starts it at once; ANNULLA sets the
        // cancelled flag so the countdown does not start it.
        if (showBingeOverlay.value && next != null) {
            UpNextOverlay(
                next = next,
                secondsLeft = bingeCountdown.value,
                onPlayNow = {
                    showBingeOverlay.value = false
                    onNextEpisode(next.episodeId, next.extension, next.title)
                },
                onCancel = {
                    bingeCancelled.value = true
                    showBingeOverlay.value = false
                },
                modifier = Modifier.align(Alignment.BottomEnd),
            )
        }

        // A player error takes priority over the state error.
        val error = playerError.value ?: ui.error
        if (error != null) ErrorOverlay(error)
    }
}

/** Banner del canale: numero, nome, programma in onda, suggerimento zapping. */
@Composable
private fun LiveBanner(ui: PlayerUiState, modifier: Modifier = Modifier) {
    val channel = ui.currentChannel
    // Without a channel or its num, the number is index + 1, so index 4 shows 5.
    val number = channel?.num ?: (ui.currentIndex + 1)
    // Remembered so the formatter is not rebuilt on every recomposition.
    val fmt = remember { SimpleDateFormat("HH:mm", Locale.ITALIAN) }
    Column(
        modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
            .padding(horizontal = 32.dp, vertical = 24.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("$number", color = PassionRed, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(14.dp))
            Text(
                ui.currentName.ifBlank { channel?.name.orEmpty() },
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            ZapHintInline()
        }
        // EPG start and end are in seconds, hence the × 1000 for Date. Progress is asked for the
        // current epoch seconds.
        ui.currentEpg?.let { epg ->
            Spacer(Modifier.height(6.dp))
            Text(
                "ORA · ${fmt.format(Date(epg.startTime * 1000))}–${fmt.format(Date(epg.endTime * 1000))} · ${epg.title}",
                color = Color.White.copy(alpha = 0.9f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(6.dp))
            // The track is capped at 420 dp, and the red fill takes the progress fraction of that
            // width.
            Box(Modifier.widthIn(max = 420.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.25f))) {
                Box(
                    Modifier.fillMaxWidth(epg.progress(System.currentTimeMillis() / 1000L)).fillMaxHeight()
                        .background(PassionRed),
                )
            }
        }
        // The next-channel line appears only when the state provides a non-blank name.
        if (ui.nextChannelName.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("DOPO · ${ui.nextChannelName}", color = TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Controlli: titolo, play/pausa, salti di 10 s, avanzamento (non per il live). */
@Composable
private fun BoxScope.ControlsOverlay(
    title: String,
    isPlaying: Boolean,
    isLive: Boolean,
    positionMs: Long,
    durationMs: Long,
    onPlayPause: () -> Unit,
    onSeekBack: () -> Unit,
    onSeekForward: () -> Unit,
    onBack: () -> Unit,
    onInfo: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The full-size scrim is drawn first, so the buttons placed after it sit on top. A click on
    // any empty area dismisses the controls.
    Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.35f)).clickable(onClick = onDismiss))
    Row(Modifier.align(Alignment.TopStart).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        ControlButton("←", onBack)
        Spacer(Modifier.width(16.dp))
        Text(title, color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // Live controls sit 120 dp up, clear of the banner that is shown at the bottom along with
    // them.
    Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(horizontal = 32.dp, vertical = if (isLive) 120.dp else 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (!isLive) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(Formats.clock(positionMs), color = Color.White, fontSize = 12.sp)
                Spacer(Modifier.width(10.dp))
                Box(Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(2.dp)).background(Color.White.copy(alpha = 0.3f))) {
                    // The fraction is position over duration: 30 000 / 120 000 gives 0.25. A zero
                    // duration gives 0, and the clamp keeps the fill within the bar if the
                    // position passes the duration.
                    val f = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
                    Box(Modifier.fillMaxWidth(f).fillMaxHeight().background(PassionRed))
                }
                Spacer(Modifier.width(10.dp))
                Text(Formats.clock(durationMs), color = Color.White, fontSize = 12.sp)
            }
            Spacer(Modifier.height(14.dp))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // On live, the seek buttons are omitted along with the progress row, leaving
            // play/pause and info.
            if (!isLive) ControlButton("−10s", onSeekBack)
            ControlButton(if (isPlaying) "PAUSA" else "PLAY", onPlayPause)
            if (!isLive) ControlButton("+10s", onSeekForward)
            ControlButton("INFO", onInfo)
        }
    }
}

@Composable
private fun ControlButton(label: String, onClick: () -> Unit) {
    // A focused button turns PassionRed, which is how the remote's selection is shown.
    Button(
        onClick = onClick,
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.15f),
            contentColor = Color.White,
            focusedContainerColor = PassionRed,
            focusedContentColor = Color.White,
        ),
    ) { Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
}

/** "Prossimo episodio" con conto alla rovescia, annullabile. */
@Composable
private fun UpNextOverlay(
    next: NextEpisodeInfo,
    secondsLeft: Int,
    onPlayNow: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .padding(32.dp)
            .widthIn(max = 360.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xE60A0A0A))
            .padding(18.dp),
    ) {
        // secondsLeft is the countdown from PlayerContent, so the label updates each second.
        Text("PROSSIMO EPISODIO TRA $secondsLeft s", color = PassionRed, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 1.sp)
        Spacer(Modifier.height(6.dp))
        Text("S${next.seasonLabel} · E${next.episodeNumLabel}", color = TextSecondary, fontSize = 12.sp)
        Text(next.title, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            ControlButton("GUARDA ORA", onPlayNow)
            ControlButton("ANNULLA", onCancel)
        }
    }
}

@Composable
private fun BoxScope.ErrorOverlay(message: String) {
    Column(
        Modifier.align(Alignment.Center).clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.8f)).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = Color.White, fontSize = 16.sp)
        Spacer(Modifier.height(10.dp))
        // BACK is handled by the screen's BackHandler, which calls onBack even while the error is
        // shown.
        Text("Premi BACK per tornare indietro.", color = TextSecondary, fontSize = 12.sp)
    }
}
