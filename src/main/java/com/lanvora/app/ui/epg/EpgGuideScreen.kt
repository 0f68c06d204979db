/*
 * Renders a TV programme guide: a top bar with time navigation, a time header, one row per channel
 * holding programme cells sized by duration, a red marker for the current time, and a footer for
 * the selected programme. State is read from EpgGuideViewModel (loading, error, channels,
 * per-channel programmes, timeline start, selection). User actions go back through shiftTime,
 * resetTime, selectProgram and ensureEpgAround. The header and every channel row share one
 * ScrollState, so the time axis scrolls as a single strip while the 260dp channel column stays
 * put. All times are epoch seconds, and all widths derive from minutes times MINUTE_WIDTH_DP.
 */
package com.lanvora.app.ui.epg

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.items
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceDark
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Every timeline width derives from this value: header slots, programme cells, the empty-row
 * placeholder and the now line. Changing it rescales all of them together.
 */
private const val MINUTE_WIDTH_DP = 5 // 1 minuto = 5dp → 4 ore = 1200dp per riga
/**
 * Sets the window length, the number of header slots (two per hour) and the step passed to
 * shiftTime by the arrow buttons, so one press moves a whole window.
 */
private const val HOURS_VISIBLE = 4

@Composable
fun EpgGuideScreen(
    onBack: () -> Unit,
    onPlayChannel: (streamId: Int, channelName: String) -> Unit,
    vm: EpgGuideViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the grid stops recomposing from
    // state while the screen is not visible.
    val state by vm.state.collectAsStateWithLifecycle()

    // System back and the ✕ button both end in the same onBack callback.
    BackHandler { onBack() }

    // orario corrente (aggiorna ogni 30sec per la linea "adesso")
    val now = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so the loop starts once and is cancelled when the screen leaves composition.
    // The first update comes after 30 s; until then the value set by remember is used. Seconds are
    // kept to match the programme timestamps.
    LaunchedEffect(Unit) { while (true) { delay(30000); now.longValue = System.currentTimeMillis() / 1000 } }

    Column(modifier = Modifier.fillMaxSize().background(BackgroundDark)) {

        // ── Barra superiore ──────────────────────────────────────────────────
        Row(
            modifier           = Modifier.fillMaxWidth().height(72.dp).background(SurfaceDark).padding(horizontal = 24.dp),
            verticalAlignment  = Alignment.CenterVertically,
        ) {
            Text("GUIDA TV", color = PassionRed, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(20.dp))
            // Data/ora corrente
            Text(formatDateTime(now.longValue), color = TextSecondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // Navigazione temporale
            NavButton("◀") { vm.shiftTime(-HOURS_VISIBLE) }
            Spacer(Modifier.width(8.dp))
            // Asks the view model to move the window back to the current time; the colours invert
            // on focus, like the other buttons.
            Button(onClick = { vm.resetTime() }, colors = ButtonDefaults.colors(containerColor = PassionRed, contentColor = Color.White, focusedContainerColor = Color.White, focusedContentColor = PassionRed)) { Text("Adesso") }
            Spacer(Modifier.width(8.dp))
            NavButton("▶") { vm.shiftTime(HOURS_VISIBLE) }
            Spacer(Modifier.width(16.dp))
            NavButton("✕", onBack)
        }

        when {
            // Loading takes priority over an error, and the grid is shown only when neither is
            // set.
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = PassionRed)
            }

            state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // state is a delegated property, so Kotlin cannot smart-cast error after the null
                // check above, hence the !!.
                Text(state.error!!, color = MaterialTheme.colorScheme.error, fontSize = 18.sp)
            }

            else -> {
                // This single ScrollState goes to the header and to every ChannelRow, which keeps
                // their horizontal offsets identical. sideW must stay equal to the 260dp
                // hard-coded in TimelineHeader, ChannelRow and timeToDp.
                val hScroll  = rememberScrollState()
                val sideW    = 260.dp   // larghezza colonna canale

                // ── Header timeline ──────────────────────────────────────────
                TimelineHeader(state.timelineStart, hScroll)

                // ── Griglia ──────────────────────────────────────────────────
                Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                    val listState = rememberTvLazyListState()

                    // Notifica al ViewModel la prima riga visibile durante lo scroll
                    LaunchedEffect(listState, state.channels.size) {
                        // snapshotFlow emits the current index on start and again whenever it
                        // changes. Restarting the effect when the channel count changes re-sends
                        // the visible position once the list has been filled.
                        snapshotFlow { listState.firstVisibleItemIndex }.collect { first ->
                            vm.ensureEpgAround(first)
                        }
                    }

                    TvLazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                        // Lazy list keys must be unique, so each streamId may appear only once in
                        // channels. Stable keys keep row identity when the list changes.
                        items(state.channels, key = { it.streamId }) { stream ->
                            val prog   = state.epgByChannel[stream.streamId].orEmpty()
                            // At most one row is tinted: the one whose streamId matches the
                            // selected programme.
                            val isSel  = state.selectedProgram?.streamId == stream.streamId

                            ChannelRow(
                                stream    = stream,
                                programs  = prog,
                                timelineStart = state.timelineStart,
                                now       = now.longValue,
                                isSelected = isSel,
                                hScroll   = hScroll,
                                onClickChannel = { onPlayChannel(stream.streamId, stream.name) },
                                onClickProgram = { vm.selectProgram(it) },
                            )
                        }
                    }

                    // ── Linea "adesso" (rossa) sovrapposta ───────────────────
                    val density = LocalDensity.current
                    // timeToDp already includes the 260dp channel column, and the scroll offset is
                    // converted from px to dp before subtracting. For example, 90 min after
                    // timelineStart with 500px scrolled at density 2 gives 5*90+260-250 = 460dp.
                    val xOffset = (timeToDp(now.longValue, state.timelineStart) - density.run { hScroll.value.toDp() })
                    // The line is hidden once it would fall on or behind the channel column. That
                    // includes times before timelineStart, which timeToDp clamps to exactly 260dp.
                    if (xOffset > sideW) {
                        // Declared after the list inside the Box, so it is drawn on top of the
                        // rows; the start padding sets its x position.
                        Box(modifier = Modifier.padding(start = xOffset).width(2.dp).fillMaxHeight().background(PassionRed))
                    }
                }

                // ── Footer: info programma selezionato ───────────────────────
                state.selectedProgram?.let { prog ->
                    ProgramInfoFooter(prog, prog.isLive(now.longValue)) {
                        // The play action looks the channel up again in the current list; if no
                        // channel has that streamId, pressing Guarda does nothing.
                        val s = state.channels.firstOrNull { it.streamId == prog.streamId }
                        if (s != null) onPlayChannel(s.streamId, s.name)
                    }
                }
            }
        }
    }
}

// ── Barra navigazione ─────────────────────────────────────────────────────────
@Composable
private fun NavButton(label: String, onClick: () -> Unit) {
    // A focus-reactive square button for the top bar: focus turns the background red and scales it
    // up slightly.
    Surface(
        onClick               = onClick,
        shape                 = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors                = ClickableSurfaceDefaults.colors(
            containerColor        = SurfaceElevated,
            contentColor          = Color.White,
            focusedContainerColor = PassionRed,
            focusedContentColor   = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f),
    ) {
        Box(Modifier.size(44.dp, 36.dp), contentAlignment = Alignment.Center) {
            // Color.Unspecified makes the label take the Surface contentColor, so it follows the
            // focus colours.
            Text(label, color = Color.Unspecified, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
    }
}

// ── Header timeline ───────────────────────────────────────────────────────────
@Composable
private fun TimelineHeader(timelineStart: Long, hScroll: androidx.compose.foundation.ScrollState) {
    // Draws half-hour labels across the shared horizontal scroll, offset by a 260dp spacer so they
    // line up with the programme area of each row.
    Row(
        modifier          = Modifier.fillMaxWidth().height(40.dp).background(SurfaceDark),
    ) {
        // Spazio canale
        Spacer(Modifier.width(260.dp))
        // Ore
        Row(modifier = Modifier.horizontalScroll(hScroll)) {
            // Two slots per hour, each 30 min × 5dp = 150dp wide, so 8 slots span the same 1200dp
            // as a row. Slot i is labelled timelineStart + i*1800 s; slot 3, for example, is 90
            // min later.
            repeat(HOURS_VISIBLE * 2) { i ->
                val slotTime = timelineStart + i * 30 * 60L
                Box(
                    modifier        = Modifier.width(MINUTE_WIDTH_DP.dp * 30),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    Text(
                        text      = formatTime(slotTime),
                        color     = TextSecondary,
                        fontSize  = 13.sp,
                        modifier  = Modifier.padding(start = 6.dp),
                    )
                }
            }
        }
    }
}

// ── Riga canale ───────────────────────────────────────────────────────────────
@Composable
internal fun ChannelRow(
    stream: LiveStream,
    programs: List<EpgProgram>,
    timelineStart: Long,
    now: Long,
    isSelected: Boolean,
    hScroll: androidx.compose.foundation.ScrollState,
    onClickChannel: () -> Unit,
    onClickProgram: (EpgProgram) -> Unit,
) {
    // Must match the spacer in TimelineHeader and the constant in timeToDp, otherwise cells,
    // labels and the now line drift apart.
    val sideW = 260.dp
    val rowH  = 72.dp

    // The outer row is tinted when this channel owns the selected programme.
    Row(
        modifier          = Modifier.fillMaxWidth().height(rowH)
                                .background(if (isSelected) PassionRed.copy(alpha = 0.08f) else BackgroundDark),
    ) {
        // Colonna canale (sticky a sinistra)
        Row(
            modifier          = Modifier
                                    .width(sideW)
                                    .fillMaxHeight()
                                    .background(SurfaceDark)
                                    .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Circular badge with the channel number, or a dash when num is null.
            Box(
                Modifier.size(36.dp).clip(androidx.compose.foundation.shape.RoundedCornerShape(50)).background(SurfaceVariant),
                contentAlignment = Alignment.Center,
            ) { Text(stream.num?.toString() ?: "—", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width(10.dp))
            Text(stream.name, color = Color.White, fontSize = 14.sp,
                 fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }

        // Programmi su timeline scrollable
        Row(
            modifier            = Modifier.fillMaxHeight().horizontalScroll(hScroll),
        ) {
            // The placeholder spans the whole window, so a row without data still has the full
            // scroll width and stays in step with the others.
            if (programs.isEmpty()) {
                Box(Modifier.width(MINUTE_WIDTH_DP.dp * HOURS_VISIBLE * 60).fillMaxHeight().background(SurfaceVariant).padding(start = 8.dp), contentAlignment = Alignment.CenterStart) {
                    Text("EPG non disponibile", color = TextSecondary, fontSize = 12.sp)
                }
            } else {
                val endTs = timelineStart + HOURS_VISIBLE * 3600L
                // Keeps only programmes that overlap the window: they end after its start and
                // begin before its end. A programme ending exactly at timelineStart is dropped.
                val visible = programs.filter { it.endTime > timelineStart && it.startTime < endTs }

                visible.forEach { prog ->
                    val startInTl  = (prog.startTime - timelineStart).coerceAtLeast(0L)
                    val endInTl    = (prog.endTime   - timelineStart).coerceAtMost(HOURS_VISIBLE * 3600L)
                    val durationMin = ((endInTl - startInTl) / 60).toInt()
                    // Cells are laid out back to back, not at absolute offsets, so they line up
                    // with the header only when the visible programmes are sorted by start and
                    // leave no gaps.
                    val cellW      = (MINUTE_WIDTH_DP * durationMin).dp
                    val isLive     = prog.isLive(now)

                    // Clicking only selects the programme, which shows the footer. Live programmes
                    // are red, and focus turns any cell yellow with black text.
                    Surface(
                        onClick                = { onClickProgram(prog) },
                        modifier               = Modifier.width(cellW).fillMaxHeight().padding(1.dp),
                        shape                  = ClickableSurfaceDefaults.shape(RoundedCornerShape(4.dp)),
                        colors                 = ClickableSurfaceDefaults.colors(
                            containerColor        = if (isLive) PassionRed else SurfaceVariant,
                            contentColor          = Color.White,
                            focusedContainerColor = Color(0xFFFBBF24),
                            focusedContentColor   = Color.Black,
                        ),
                        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
                    ) {
                        Column(
                            modifier            = Modifier.fillMaxSize().padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(prog.title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The time range shows the full programme times, not the clipped ones
                            // used for the width.
                            Text(
                                "${formatTime(prog.startTime)}-${formatTime(prog.endTime)}",
                                color    = Color.White.copy(alpha = 0.75f),
                                fontSize = 10.sp,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}

// ── Footer: info programma ────────────────────────────────────────────────────
@Composable
private fun ProgramInfoFooter(prog: EpgProgram, isLive: Boolean, onWatch: () -> Unit) {
    // Selected-programme panel: the title, a time line that depends on isLive, an optional
    // description, and a watch button.
    Row(
        modifier          = Modifier.fillMaxWidth().height(160.dp).background(SurfaceDark).padding(horizontal = 40.dp, vertical = 20.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(prog.title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Live programmes show just the start–end times; others add the date and
            // prog.durationMin.
            if (isLive) {
                Text("🔴 IN ONDA · ${formatTime(prog.startTime)}-${formatTime(prog.endTime)}", color = PassionRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("${formatDateTimeShort(prog.startTime)}-${formatTime(prog.endTime)} · ${prog.durationMin} min", color = TextSecondary, fontSize = 13.sp)
            }
            // Blank descriptions are skipped together with their spacer.
            if (prog.description.isNotBlank()) {
                Spacer(Modifier.height(10.dp))
                Text(prog.description, color = TextSecondary, fontSize = 13.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
        }
        // Only a live programme offers Guarda, since playback opens the channel's current stream.
        if (isLive) {
            Button(onWatch, colors = ButtonDefaults.colors(containerColor = PassionRed, contentColor = Color.White, focusedContainerColor = Color.White, focusedContentColor = PassionRed)) {
                Text("Guarda")
            }
        }
    }
}

// ── Helpers ───────────────────────────────────────────────────────────────────
private fun timeToDp(t: Long, timelineStart: Long): Dp {
    // Converts an epoch-seconds time to an x position in the grid Box. Minutes are truncated,
    // negative offsets clamp to 0, and 260dp is added for the channel column. At 45.5 min past the
    // start this gives 5*45+260 = 485dp.
    val min = ((t - timelineStart) / 60).toInt().coerceAtLeast(0)
    return (MINUTE_WIDTH_DP * min + 260).dp
}

/**
 * Inputs are seconds, so they are multiplied by 1000 for Date. SimpleDateFormat formats in the
 * device's default time zone.
 */
private fun formatTime(ts: Long): String =
    SimpleDateFormat("HH:mm", Locale.ITALIAN).format(Date(ts * 1000))

/**
 * Italian weekday names come out lowercase, so the first character is uppercased for the top bar.
 */
private fun formatDateTime(ts: Long): String =
    SimpleDateFormat("EEEE d MMMM · HH:mm", Locale.ITALIAN).format(Date(ts * 1000))
        .let { it.replaceFirstChar { c -> c.uppercase() } }

/**
 * Used for programmes that are not live, where the day matters as well as the time.
 */
private fun formatDateTimeShort(ts: Long): String =
    SimpleDateFormat("d MMM HH:mm", Locale.ITALIAN).format(Date(ts * 1000))
