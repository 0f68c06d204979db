/*
 * Shows a full-screen TV grid of titles for one kind, either movies or series, taken from a view
 * model whose state flow drives a loading spinner, an empty-state message or the grid. The tab
 * flag and the busy flag live here as MutableState holders. Both holders are passed whole to the
 * grid content builder, so code there can switch tabs or raise the dimming overlay. Loading starts
 * in an effect keyed on kind. Cards and tab chips each share one interaction source between
 * hoverable and clickable, and derive an active flag from it that drives scale, border and colors.
 */
package com.lanvora.app.ui.continuewatching

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionGreen
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.textSecondary
import com.lanvora.app.util.Formats
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.graphics.Color as ComposeColor
import kotlinx.coroutines.launch

/**
 * Lista completa con griglia adattiva.
 */
@Composable
fun ContinueWatchingScreen(
    kind: ContinueKind,
    onPlay: (PlaybackTarget) -> Unit,
    onBack: () -> Unit,
    model: ContinueWatchingViewModel = viewModel(),
) {
    // Collection follows the lifecycle, so state updates are only collected while the screen is at
    // least started.
    val s by model.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    // Spinner sopra la griglia mentre un'azione sul titolo è in corso.
    val busyState = remember { mutableStateOf(false) }
    // The holder itself is kept in busyState for the grid builder, and this delegate only reads it
    // for the overlay below.
    val busy by busyState

    // Keyed on kind, so load runs once per kind rather than on every recomposition; a new kind
    // cancels the running effect and calls load again.
    LaunchedEffect(kind) {
        model.load(kind)
    }

    // Intercepts system back for as long as this screen is composed, and routes it to the caller.
    BackHandler { onBack() }

    // Only MOVIES gets the red accent and the "FILM" label; every other kind gets green and
    // "SERIE".
    val accent = if (kind == ContinueKind.MOVIES) passionRed else passionGreen
    val label = if (kind == ContinueKind.MOVIES) "FILM" else "SERIE"
    // Due tab nella stessa lista: da finire / già visti.
    val showWatchedState = remember { mutableStateOf(false) }
    // Plain remember, not a saved state, so the tab returns to the unfinished list whenever this
    // composable leaves composition or the activity is recreated.
    var showWatched by showWatchedState
    // Only the selected list feeds the grid and the empty check, while both chips below always
    // show their own list sizes.
    val visible = if (showWatched) s.watched else s.items

    Box(Modifier.fillMaxSize().background(backgroundDark)) {
        Column(Modifier.fillMaxSize().padding(horizontal = 26.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(4.dp).height(20.dp).clip(RoundedCornerShape(2.dp)).background(accent))
                Spacer(Modifier.width(10.dp))
                Text(label, color = androidx.compose.ui.graphics.Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)

                Spacer(Modifier.width(16.dp))
                // Each chip shows its list size, e.g. 3 unfinished items give "DA FINIRE · 3",
                // whichever tab is selected.
                TabChip("DA FINIRE", s.items.size, selected = !showWatched, accent = accent) { showWatched = false }
                Spacer(Modifier.width(8.dp))
                TabChip("GIÀ VISTI", s.watched.size, selected = showWatched, accent = accent) { showWatched = true }

                Spacer(Modifier.width(14.dp))
                Text(
                    if (showWatched) "OK per rivedere · tasto ⏵⏸ per cancellare dalla storia"
                    else "OK per riprendere · tasto ⏵⏸ per togliere dall'elenco",
                    color = textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.height(16.dp))

            // Order matters: while loading is true the spinner shows even if the lists already
            // hold items, and the empty message appears only after loading ends.
            when {
                s.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
                visible.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(
                            if (kind == ContinueKind.MOVIES) Icons.Default.Movie else Icons.Default.PlayCircle,
                            null, Modifier.size(52.dp), tint = textSecondary,
                        )
                        Spacer(Modifier.height(14.dp))
                        Text(
                            if (showWatched) (if (kind == ContinueKind.MOVIES) "Nessun film già visto" else "Nessun episodio già visto")
                            else (if (kind == ContinueKind.MOVIES) "Nessun film lasciato a metà" else "Nessun episodio lasciato a metà"),
                            color = androidx.compose.ui.graphics.Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            if (showWatched) "Quello che porti fino in fondo si archivia qui."
                            else "Quello che interrompi finisce qui, con il punto esatto in cui eri.",
                            color = textSecondary, fontSize = 12.sp,
                        )
                    }
                }
                else -> LazyVerticalGrid(
                    columns = GridCells.Adaptive(104.dp),
                    contentPadding = PaddingValues(start = 6.dp, top = 10.dp, end = 6.dp, bottom = 14.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                    modifier = Modifier.fillMaxSize(),
                    // Celle per mediaKey; OK apre il player alla posizione salvata, ⏵⏸ toglie il titolo.
                    content = ContinueWatchingGridLambda(
                        visible, accent, kind, model, scope, onPlay, showWatchedState, busyState,
                    ),
                )
            }
        }
        // Drawn after the Column in the same Box, so the 35% black layer and spinner cover the
        // whole grid while busy is true.
        if (busy) {
            Box(Modifier.fillMaxSize().background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.35f)),
                contentAlignment = Alignment.Center) { CircularProgressIndicator(color = accent) }
        }
    }
}

/**
 * Card focus-aware.
 */
@Composable
internal fun ContinueCard(
    item: ContinueItem,
    accent: Color,
    showSeriesSubtitle: Boolean,
    isCompleted: Boolean = false,
    // Pulsante ⏵⏸ del telecomando.
    onRemove: () -> Unit = {},
    onOpen: () -> Unit,
) {
    // Clickable and hoverable both report to this one source, so focus from the remote, mouse
    // hover and press all set the same active flag.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val active = focused || hovered || pressed
    // Animates between 1.0 and 1.06 over 200ms whenever active changes, in either direction.
    val scale by androidx.compose.animation.core.animateFloatAsState(
        if (active) 1.06f else 1.0f,
        animationSpec = androidx.compose.animation.core.tween(200), label = "cw_card",
    )

    // Scaling in the graphics layer leaves the measured size unchanged, so a growing card does not
    // push its neighbours and can overlap the 10dp gap.
    Column(modifier = Modifier.graphicsLayer { scaleX = scale; scaleY = scale }) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1000f / 1500f)
                .clip(RoundedCornerShape(10.dp))
                .background(surfaceDark)
                .border(
                    if (active) 2.dp else 0.dp,
                    if (active) accent else ComposeColor.Transparent,
                    RoundedCornerShape(10.dp),
                )
                .hoverable(src)
                .clickable(interactionSource = src, indication = ripple(bounded = true, color = accent), onClick = onOpen)
                // Tasti ⏵⏸, stop e canc del telecomando: azione sul titolo.
                .onKeyEvent(remember(onRemove) { ContinueCardKeyHandler(onRemove) }),
        ) {
            // Only URLs starting with "http" (which also covers https) are loaded. Null or any
            // other value, e.g. "/poster.jpg", falls back to the placeholder icon.
            val poster = item.posterUrl?.takeIf { it.startsWith("http") }
            if (poster != null) {
                AsyncImage(
                    model = poster,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // The placeholder picks the play-circle icon when showSeriesSubtitle is set,
                    // and the movie icon otherwise.
                    Icon(if (showSeriesSubtitle) Icons.Default.PlayCircle else Icons.Default.Movie, null, Modifier.size(40.dp), tint = textSecondary)
                }
            }

            // Declared after the image, so this 26dp dark gradient is drawn over the poster's
            // bottom edge, where the progress bar sits.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(26.dp)
                    .align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(ComposeColor.Transparent, ComposeColor.Black.copy(alpha = 0.85f)))),
            )

            // The round play badge appears only while the card is active.
            if (active) {
                Box(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.92f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(22.dp), tint = androidx.compose.ui.graphics.Color.White)
                }
            }

            if (isCompleted) {
                // Segno di spunta sui titoli già visti.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(5.dp)
                        .size(20.dp)
                        .clip(CircleShape)
                        .background(accent.copy(alpha = 0.92f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Check, contentDescription = "Già visto", Modifier.size(13.dp), tint = androidx.compose.ui.graphics.Color.White)
                }
            } else {
                // Barra progresso solo nella tab "da finire".
                Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(4.dp).background(ComposeColor.White.copy(alpha = 0.30f))) {
                    // Progress is used as a fraction of the track width, e.g. 0.4 on a 104dp card
                    // fills about 42dp in accent, over the 30% white track.
                    Box(Modifier.fillMaxWidth(item.progress).fillMaxHeight().background(accent))
                }
            }
        }

        Spacer(Modifier.height(5.dp))
        // Titles wrap to at most two lines with an ellipsis; inactive cards dim them to 88% white.
        Text(
            text = item.title,
            color = if (active) ComposeColor.White else ComposeColor.White.copy(alpha = 0.88f),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 13.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(2.dp))
        // Finished titles get a fixed label, and unfinished ones get the text Formats.remaining
        // builds from position and duration.
        Text(
            text = if (isCompleted) "GIÀ VISTO" else Formats.remaining(item.positionMs, item.durationMs),
            color = accent, fontSize = 9.sp, fontWeight = FontWeight.Black, maxLines = 1,
        )
        // The watched-amount line exists only on unfinished cards, so finished cards are one line
        // shorter.
        if (!isCompleted) {
            Text(
                text = Formats.watched(item.positionMs, item.durationMs),
                color = textSecondary, fontSize = 9.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
        }
    }
}

/** Interruttore della tab in cima: a fuoco si illumina e mostra il conteggio. */
@Composable
private fun TabChip(
    label: String,
    count: Int,
    selected: Boolean,
    accent: Color,
    onClick: () -> Unit,
) {
    // Same shared-source pattern as the cards: focus, hover or press all make the chip active.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val active = focused || hovered || pressed

    // Active wins over selected, so a focused chip turns solid accent even when its tab is not
    // selected, while a selected but unfocused chip shows a 28% accent tint.
    val bg = when {
        active -> accent
        selected -> accent.copy(alpha = 0.28f)
        else -> androidx.compose.ui.graphics.Color.White.copy(alpha = 0.08f)
    }
    val border = when {
        active -> androidx.compose.ui.graphics.Color.White
        selected -> accent
        else -> androidx.compose.ui.graphics.Color.Transparent
    }

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .border(if (active) 2.dp else if (selected) 1.dp else 0.dp, border, RoundedCornerShape(14.dp))
            .hoverable(src)
            .clickable(interactionSource = src, indication = ripple(bounded = true, color = androidx.compose.ui.graphics.Color.White), onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // Label and count are joined with a middle dot. The text is white when the chip is
        // selected or active, and grey otherwise.
        Text(
            text = "$label · $count",
            color = if (selected || active) androidx.compose.ui.graphics.Color.White else textSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Black,
        )
    }
}
