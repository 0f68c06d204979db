/*
 * Renders the detail page for one VOD item from the state exposed by VodDetailViewModel, asking
 * the view model to load by stream id and redrawing on each new state. VodDetailScreen draws an
 * optional backdrop with two overlay gradients, then shows a skeleton while loading, or the poster
 * plus the info column, stacked on phones and side by side otherwise. VodDetailInfo merges Xtream
 * info with TMDb fallbacks field by field and owns the local resume-dialog flag, so the play,
 * resume and dialog paths all end in onPlay with a position in milliseconds. The three pill
 * buttons share one focus/hover/press pattern, and formatMs turns the resume position into text
 * for both the resume button and the dialog.
 */
package com.lanvora.app.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.lanvora.app.ui.common.DetailSkeleton
import com.lanvora.app.ui.common.isPhoneLayout
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceDark
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary

/**
 * Schermata di dettaglio VOD: locandina e scheda film, impilate su telefono in verticale
 * e affiancate (locandina a sinistra, scheda a destra) negli altri casi.
 */
@Composable
fun VodDetailScreen(
    streamId: Int,
    title: String,
    extension: String,
    onPlay: (resumePosMs: Long) -> Unit,
    onBack: () -> Unit,
    vm: VodDetailViewModel = viewModel()
) {
    // Collected with lifecycle awareness, so the state is read only while the screen's lifecycle
    // is at least started; every emission recomposes everything below.
    val state by vm.state.collectAsStateWithLifecycle()

    // Back hardware → onBack.
    BackHandler { onBack() }

    // Carica una volta sola per cambio streamId.
    LaunchedEffect(streamId) { vm.load(streamId, title, extension) }

    // Layout impilato su telefono in verticale, affiancato altrimenti.
    val mobileLayout = isPhoneLayout()
    // Phone and non-phone values are chosen once per composition: 18/16/18 dp on phone versus
    // 28/36/36 dp, so the phone layout is tighter on every side.
    val headerSpacer = if (mobileLayout) 18.dp else 28.dp
    val hPad = if (mobileLayout) 16.dp else 36.dp
    val vPad = if (mobileLayout) 18.dp else 36.dp

    // Box stacking order matters: backdrop first, then the gradients, then content, so text is
    // always painted above the dimmed image.
    Box(modifier = Modifier.fillMaxSize().background(BackgroundDark)) {
        // Backdrop con sfumature, solo se presente.
        state.backdropUrl?.let { url ->
            AsyncImage(
                model = url,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                alignment = Alignment.TopCenter,
                modifier = Modifier.fillMaxWidth().fillMaxHeight(0.78f)
            )
            // Sfumatura verticale: l'immagine sfuma nello sfondo della pagina verso il basso.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.45f to BackgroundDark.copy(alpha = 0.55f),
                        0.75f to BackgroundDark.copy(alpha = 0.95f),
                        1f to BackgroundDark
                    )
                )
            )
            // Dimming orizzontale a sinistra: garantisce leggibilità del testo bianco anche
            // su backdrop "chiari".
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to BackgroundDark.copy(alpha = 0.85f),
                        0.4f to BackgroundDark.copy(alpha = 0.55f),
                        1f to Color.Transparent
                    )
                )
            )
        }

        // While loading only the skeleton is shown, but the backdrop above is still drawn if its
        // URL is already present in the state.
        if (state.isLoading) {
            // Aligned to the top start so the skeleton sits where the real content will appear,
            // without the content padding.
            DetailSkeleton(modifier = Modifier.align(Alignment.TopStart))
        } else if (mobileLayout) {
            // Telefono/tablet: locandina sopra, scheda film sotto, tutto scorrevole.
            Column(
                modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(horizontal = hPad, vertical = vPad),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The poster comes first in the column; the info column fills the width below it,
                // and the whole column scrolls vertically.
                VodDetailPoster(state, mobile = true)
                Spacer(Modifier.height(headerSpacer))
                VodDetailInfo(state, vm, onPlay, mobile = true, modifier = Modifier.fillMaxWidth())
            }
        } else {
            // Non-phone layout: a fixed 240 dp poster, a 28 dp gap, and the info column gets all
            // remaining width through weight(1f).
            Row(
                modifier = Modifier.fillMaxSize().padding(hPad),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.Start
            ) {
                // In this Row the poster keeps its fixed width and aspect ratio, so the Row height
                // is not driven by it.
                VodDetailPoster(state, mobile = false)
                Spacer(Modifier.width(headerSpacer))
                // fillMaxHeight together with weight lets the info column occupy the full padded
                // height to the right of the poster.
                VodDetailInfo(state, vm, onPlay, mobile = false, modifier = Modifier.fillMaxHeight().weight(1f))
            }
        }
    }

}

/** Locandina della pagina di dettaglio, scalata per mobile. */
@Composable
private fun VodDetailPoster(state: VodDetailState, mobile: Boolean) {
    // Width 160 dp on mobile, 240 dp otherwise; with the 2:3 aspect ratio the height becomes 240
    // dp or 360 dp, and the SurfaceVariant background shows while the image loads or when it is
    // absent.
    Box(
        modifier = Modifier
            .width(if (mobile) 160.dp else 240.dp)
            .aspectRatio(2f / 3f)
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceVariant)
    ) {
        // Blank or null poster URLs skip AsyncImage entirely and fall to the centred text
        // placeholder.
        if (!state.posterUrl.isNullOrBlank()) {
            // The title doubles as the content description, and Crop fills the rounded box without
            // letterboxing.
            AsyncImage(
                model = state.posterUrl,
                contentDescription = state.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
        } else {
            Text("", fontSize = 72.sp, modifier = Modifier.align(Alignment.Center))
        }
    }
}

/** Colonna info della pagina di dettaglio (titolo, pillole, info, trama, pulsanti), dimensionata per modalità. */
@Composable
private fun VodDetailInfo(
    state: VodDetailState,
    model: VodDetailViewModel,
    onPlay: (resumePosMs: Long) -> Unit,
    mobile: Boolean,
    modifier: Modifier = Modifier
) {
    // Local UI state, remembered per composition of this column; it is not part of the view model
    // state.
    var showResumeDialog by remember { mutableStateOf(false) }
    Column(modifier = modifier) {
            // ── Titolo (2 righe) + originale in corsivo ──
            val info = state.info
            // The Xtream name wins when info is present; otherwise the title passed to the screen
            // is shown, capped at two lines with an ellipsis.
            Text(
                text = info?.name ?: state.title,
                color = Color.White,
                fontSize = if (mobile) 22.sp else 28.sp,
                fontWeight = FontWeight.Black,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The original title is shown only if it is non-blank and differs from the displayed
            // Xtream name, so a duplicate title line never appears.
            val originalTitle = info?.originalName?.takeIf {
                it.isNotBlank() && it != (info?.name ?: "")
            }
            // When the original title is missing, nothing takes its place and the spacer follows
            // the main title directly.
            if (originalTitle != null) {
                Text(
                    text = originalTitle,
                    color = TextSecondary,
                    fontSize = 12.sp,
                    fontStyle = FontStyle.Italic
                )
            }

            // Fixed 12 dp gap between the title block and the metadata pills in both layouts.
            Spacer(Modifier.height(12.dp))

            // ── Pillole metadata ──
            // Su mobile la fila scorre orizzontalmente.
            val pillRow = if (mobile) Modifier.horizontalScroll(rememberScrollState()) else Modifier
            // On mobile the pills may exceed the screen width and scroll sideways; on other
            // layouts the Row is unmodified and extra pills are clipped by the column width.
            Row(
                modifier = pillRow,
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Rating: priorità ai dati Xtream (quando numerici),
                // fallback al valore TMDb se l'info Xtream manca o non e' numerica.
                val displayRating = info?.rating?.trim()?.toDoubleOrNull() ?: state.tmdbRating
                // Example: an Xtream rating of " 7.6 " trims and parses to 7.6 and shows as 7.6,
                // with the decimal separator taken from the default locale; a non-numeric value
                // such as "N/A" parses to null and tmdbRating is used instead. The pill is omitted
                // when both are null.
                if (displayRating != null)
                    MetaPill(
                        "%.1f".format(displayRating),
                        highlight = true
                    )
                val displayYear = info?.releaseDate?.takeIf { it.isNotBlank() }
                    ?: state.tmdbReleaseDate?.takeIf { it.isNotBlank() }
                // The year pill shows only the first four characters, so a date of "2019-05-10"
                // displays as "2019"; a blank Xtream date falls back to the TMDb release date.
                if (displayYear != null)
                    MetaPill(displayYear.take(4))
                // The Xtream duration string is shown as is; otherwise a positive TMDb runtime,
                // e.g. 95, becomes "95 min", and a zero or missing runtime yields no pill.
                val displayDuration = info?.duration?.takeIf { it.isNotBlank() }
                    ?: state.tmdbRuntime?.takeIf { it > 0 }?.let { "$it min" }
                if (displayDuration != null) MetaPill(displayDuration)
                // MPAA and age pills have no TMDb fallback; an age of "14" is rendered as "14+".
                info?.mpaaRating?.takeIf { it.isNotBlank() }?.let { MetaPill(it) }
                info?.age?.takeIf { it.isNotBlank() }?.let { MetaPill(it + "+") }
            }

            // Second fixed 12 dp gap, between the pills and the label/value lines.
            Spacer(Modifier.height(12.dp))

            // ── Riga info compatta (label + valore) — priorita' a info Xtream,
            //    fallback a TMDb ──
            val genreText = info?.genre?.takeIf { it.isNotBlank() }
                ?: state.tmdbGenres?.takeIf { it.isNotBlank() }
            // Each InfoLine appears only when a non-blank value exists, so missing fields leave no
            // empty labels behind.
            if (genreText != null) InfoLine("GENERE", genreText)

            val directorText = info?.director?.takeIf { it.isNotBlank() }
                ?: state.tmdbDirector?.takeIf { it.isNotBlank() }
            // Director follows the same rule as genre: non-blank Xtream value first, then
            // non-blank TMDb value.
            if (directorText != null) InfoLine("REGIA", directorText)

            // cast is used whenever it is non-null, and actors is read only when cast is null; if
            // the chosen value is blank, the TMDb cast is used.
            val castText = (info?.cast ?: info?.actors)
                ?.takeIf { it.isNotBlank() }
                ?: state.tmdbCast?.takeIf { it.isNotBlank() }
            // The cast string is cut to 180 characters before InfoLine, which then also limits it
            // to two lines.
            if (castText != null) InfoLine("CAST", castText.take(180))

            // Country is shown only from Xtream info, with no TMDb fallback.
            info?.country?.takeIf { it.isNotBlank() }?.let { InfoLine("PAESE", it) }

            // A 10 dp gap separates the info lines from the plot block in both layouts.
            Spacer(Modifier.height(10.dp))

            // ── Trama (fino a 12 righe su mobile, 6 su TV) ──
            val plotText = (info?.plot ?: info?.description)
                ?.takeIf { it.isNotBlank() }
                ?: state.tmdbPlot?.takeIf { it.isNotBlank() }
            // The red "TRAMA" heading is emitted only together with a plot, so no heading stands
            // without text.
            if (plotText != null) {
                Text(
                    text = "TRAMA",
                    color = PassionRed,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 1.2.sp
                )
                // A small gap keeps the heading visually attached to the plot text beneath it.
                Spacer(Modifier.height(3.dp))
                // The line limit is 12 on mobile, where the column scrolls, and 6 on the
                // side-by-side layout, where the height is fixed.
                Text(
                    text = plotText,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    maxLines = if (mobile) 12 else 6,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Only the mobile layout adds space before the buttons; on other layouts the buttons'
            // own top padding of 14 dp is the only gap.
            Spacer(Modifier.height(if (mobile) 14.dp else 0.dp))

            // Any error text from the state is shown between the plot and the buttons, without
            // hiding the rest of the page.
            if (state.error != null) {
                Text(
                    text = state.error,
                    color = PassionRed,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }

            // ── Pulsante GUARDA → onPlay(0) riparte, oppure mostra dialog se c'è resume ──
            val pillsRow = (if (mobile)
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            else Modifier.fillMaxWidth()).padding(top = 14.dp, bottom = 4.dp)
            // On mobile this Row scrolls horizontally so the three buttons never wrap or shrink;
            // its 14 dp top padding applies in both layouts.
            Row(
                modifier = pillsRow,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // A resume position over one second opens the dialog instead of playing; at 1000
                // ms or less, playback starts from 0.
                PlayButton(
                    onClick = {
                        if (state.resumeMs > 1000) showResumeDialog = true
                        else onPlay(0L)
                    }
                )
                // The resume button appears under the same threshold as the dialog, so both resume
                // paths are offered together.
                if (state.resumeMs > 1000) {
                    // Durata in ms per il calcolo della percentuale. Se Xtream non
                    // la riporta, si usa la durata TMDb o una stima di 110 minuti.
                    val durationMs = info?.durationSecs
                        ?.takeIf { it > 0 }?.times(1000L)
                        ?: ((state.tmdbRuntime?.takeIf { it > 0 } ?: 110) * 60_000L)
                    // This button plays directly from the saved position, bypassing the dialog.
                    ResumeButton(
                        positionMs = state.resumeMs,
                        durationMs = durationMs,
                        onClick = { onPlay(state.resumeMs) }
                    )
                }
                // The star button only forwards the click to toggleFavorite; its icon and label
                // follow state.isFavorite as it comes back from the view model.
                FavoriteButton(
                    isFav = state.isFavorite,
                    onClick = { model.toggleFavorite() }
                )
            }

            // The dialog lives inside this column, so it is tied to this composition; each action
            // calls onPlay first and then clears the flag.
            if (showResumeDialog) {
                ResumeDialog(
                    positionMs = state.resumeMs,
                    onResume = { onPlay(state.resumeMs); showResumeDialog = false },
                    onRestart = { onPlay(0L); showResumeDialog = false },
                    onDismiss = { showResumeDialog = false }
                )
            }
    }
}

/**
 * The dialog maps its confirm button to resuming and its dismiss button to restarting from 0,
 * while tapping outside or pressing back only closes it without starting playback.
 */
@Composable
private fun ResumeDialog(
    positionMs: Long,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onDismiss: () -> Unit
) {
    // The colours are set explicitly on the dialog so it matches the dark surface rather than the
    // default Material theme.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onResume) {
                // Confirm action: calls onResume, which plays from the saved position.
                Text("RIPRENDI", fontSize = 12.sp)
            }
        },
        dismissButton = {
            TextButton(onClick = onRestart) {
                // Dismiss-side button: calls onRestart, which plays from position 0.
                Text("RICOMINCIA", fontSize = 12.sp)
            }
        },
        title = { Text("RIPRENDI?", fontSize = 13.sp) },
        text = {
            Text(
                "${formatMs(positionMs)}. Vuoi continuare da lì o ricominciare da capo?",
                fontSize = 12.sp
            )
        },
        containerColor = SurfaceDark,
        titleContentColor = Color.White,
        textContentColor = TextSecondary
    )
}

// =========================================================================
// Pulsanti pillola (altezza 40dp, angoli arrotondati, icona in cerchio, testo
// bold uppercase): su focus/hover/press cambiano sfondo, bordo e contrasto
// del testo.
// =========================================================================

@Composable
private fun PlayButton(onClick: () -> Unit) {
    // The accent is the resting background; while active the colours swap, with a white background
    // and accent text.
    val accent = PassionRed
    // One interaction source is shared by hoverable and clickable, so focus from remote or
    // keyboard, mouse hover and touch press all feed the same flags.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    // Any of the three interactions counts as active; the button has no separate style for focus
    // versus press.
    val active = isFocused || isHovered || isPressed

    // Only the background is animated; textColor below switches instantly on the same active flag.
    val bg by animateColorAsState(
        targetValue = if (active) Color.White else accent,
        label = "play-bg"
    )
    // textColor also paints the icon circle, which keeps the circle contrasting with the
    // background in both states.
    val textColor = if (active) accent else Color.White

    // The border is applied after clip and background, so the 2 dp accent outline shows only while
    // active and draws over the white background.
    Box(
        modifier = Modifier
            .height(40.dp)
            .widthIn(min = 110.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .border(
                width = if (active) 2.dp else 0.dp,
                color = if (active) accent else Color.Transparent,
                shape = RoundedCornerShape(9.dp)
            )
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = Color.White),
                onClick = onClick
            )
    ) {
        // Content is centred horizontally inside a minimum width of 110 dp; longer labels widen
        // the button.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Icona play con cerchio; cerchio inverte colore con stato del pulsante
            // per tenere sempre contrasto pulsante-icona-sfondo.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(textColor),
                contentAlignment = Alignment.Center
            ) {
                // The icon is tinted with the animated background, so the triangle stays the
                // button colour inside the inverted circle.
                Icon(
                    Icons.Default.PlayArrow,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = bg
                )
            }
            // The 8 dp gap between the circle and the label is the same in all three pill buttons.
            Spacer(Modifier.width(8.dp))
            // One line with an ellipsis prevents the fixed 40 dp height from overflowing.
            Text(
                text = "GUARDA",
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The resume button has the same interaction and colour-swap behaviour as PlayButton, plus a
 * progress bar along its bottom edge.
 */
@Composable
private fun ResumeButton(positionMs: Long, durationMs: Long, onClick: () -> Unit) {
    // Colore di accento verde per il pulsante di ripresa.
    val accent = androidx.compose.ui.graphics.Color(0xFF4CAF50)
    // Example: position 3,300,000 ms of 6,600,000 ms gives 0.5; values outside 0 to 1 are clamped,
    // and a non-positive duration gives 0 so no division happens.
    val progress = if (durationMs > 0) (positionMs.toFloat() / durationMs.toFloat())
        .coerceIn(0f, 1f) else 0f
    // The shared interaction source works as in PlayButton: focus, hover and press all drive one
    // active flag.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val active = isFocused || isHovered || isPressed

    // Animated the same way as the play button, with its own label so the two animations are told
    // apart.
    val bg by animateColorAsState(
        targetValue = if (active) Color.White else accent,
        label = "resume-bg"
    )
    // On this button textColor fills the icon circle and the label, while bg tints the triangle.
    val textColor = if (active) accent else Color.White

    // The minimum width of 158 dp leaves room for "RIPRENDI" plus a time such as 1:02:05 at 11 sp.
    Box(
        modifier = Modifier
            .height(40.dp)
            .widthIn(min = 158.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .border(
                width = if (active) 2.dp else 0.dp,
                color = if (active) accent else Color.Transparent,
                shape = RoundedCornerShape(9.dp)
            )
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = Color.White),
                onClick = onClick
            )
    ) {
        // Contenuto centrato + barra progress in fondo a sinistra.
        Box(modifier = Modifier.fillMaxSize()) {
            // The extra bottom padding of 4 dp lifts the content above the 3 dp progress bar drawn
            // at the bottom.
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center
            ) {
                // Cerchio + icona play per coerenza visiva col pulsante GUARDA.
                Box(
                    modifier = Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(textColor),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon is tinted with the animated bg, as in PlayButton.
                    Icon(
                        Icons.Default.PlayArrow,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = bg
                    )
                }
                // The same 8 dp spacing as the other pill buttons.
                Spacer(Modifier.width(8.dp))
                // The label embeds formatMs of the saved position, so it matches the text in the
                // resume dialog.
                Text(
                    text = "RIPRENDI ${formatMs(positionMs)}",
                    color = textColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Barra di progresso in fondo (full width del pulsante) — 3dp di altezza.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.BottomStart)
                    .background(Color.White.copy(alpha = 0.18f))
            )
            // Drawn after the track, so the white fill sits on top; fillMaxWidth(progress) makes
            // its width a fraction of the button, e.g. 0.5 covers half.
            Box(
                modifier = Modifier
                    .fillMaxWidth(progress)
                    .height(3.dp)
                    .align(Alignment.BottomStart)
                    .background(Color.White)
            )
        }
    }
}


/**
 * Unlike the other two buttons, the favourite button rests on SurfaceElevated and turns to the
 * accent colour when active, with black text and a white border.
 */
@Composable
private fun FavoriteButton(isFav: Boolean, onClick: () -> Unit) {
    // This colour literal is the same one used for highlighted MetaPills.
    val accent = androidx.compose.ui.graphics.Color(0xFFFBBF24)
    // The shared interaction source works as in PlayButton: focus, hover and press all drive one
    // active flag.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    val active = isFocused || isHovered || isPressed

    // Only the background is animated; text and border switch instantly on the same active flag.
    val bg by animateColorAsState(
        targetValue = if (active) accent else SurfaceElevated,
        label = ""
    )
    // Black text while active keeps contrast against the accent background; white text at rest.
    val textColor = if (active) Color.Black else Color.White

    // The ripple uses the accent colour here, while the other buttons use white.
    Box(
        modifier = Modifier
            .height(40.dp)
            .widthIn(min = 104.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(bg)
            .border(
                width = if (active) 2.dp else 0.dp,
                color = if (active) Color.White else Color.Transparent,
                shape = RoundedCornerShape(9.dp)
            )
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = accent),
                onClick = onClick
            )
    ) {
        // Row content is centred within the 104 dp minimum width.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // Cerchio con la stella, sempre nel colore di accento.
            Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(accent),
                contentAlignment = Alignment.Center
            ) {
                // A filled star when the item is a favourite, an outlined star otherwise; the
                // circle stays the accent colour in both states.
                Icon(
                    if (isFav) Icons.Default.Star else Icons.Default.StarBorder,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = Color.White
                )
            }
            // The same 8 dp spacing as the other pill buttons.
            Spacer(Modifier.width(8.dp))
            // The label text also switches on isFav, so it changes with every toggle, like the
            // icon.
            Text(
                text = if (isFav) "PREFERITO" else "PREFERITI",
                color = textColor,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}

/**
 * Used only for the rating, with highlight set, and for plain metadata values; padding comes after
 * background, so it sits inside the coloured shape.
 */
@Composable
private fun MetaPill(text: String, highlight: Boolean = false) {
    // Clip precedes background, so the 14 dp rounded corners shape the fill.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (highlight) androidx.compose.ui.graphics.Color(0xFFFBBF24)
                else SurfaceElevated
            )
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        // Black on the amber highlight, white on the elevated surface, so the text stays readable.
        Text(
            text = text,
            color = if (highlight) Color.Black else Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * The label has a fixed 80 dp width, so the values of consecutive lines start at the same x
 * position.
 */
@Composable
private fun InfoLine(label: String, value: String) {
    // The vertical padding of 4 dp gives spacing between stacked lines without extra Spacers.
    Row(
        modifier = Modifier.padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start
    ) {
        // The label is small, bold and letter-spaced, and wider labels are squeezed into the 80 dp
        // width rather than pushing the value.
        Text(
            text = label,
            color = TextSecondary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            modifier = Modifier.width(80.dp)
        )
        // The value is limited to two lines with an ellipsis; long cast lists are also cut to 180
        // characters before they get here.
        Text(
            text = value,
            color = Color.White.copy(alpha = 0.9f),
            fontSize = 14.sp,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Integer division drops milliseconds; hours appear only when non-zero and minutes are padded only
 * in the hour form.
 */
internal fun formatMs(ms: Long): String {
    // Example: 3,725,000 ms gives 3725 s, split into h=1, m=125/60=2 and s=5, shown as "1:02:05";
    // 125,000 ms gives "2:05".
    val totalSec = ms / 1000
    val h = totalSec / 3600
    val m = (totalSec % 3600) / 60
    val s = totalSec % 60
    // Without hours the minute field is not zero-padded, so 65 seconds is "1:05" rather than
    // "01:05".
    return if (h > 0) "%d:%02d:%02d".format(h, m, s)
    else "%d:%02d".format(m, s)
}
