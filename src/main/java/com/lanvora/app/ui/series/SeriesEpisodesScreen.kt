/*
 * Shows one series: a header, then a spinner, an error, an empty message, or the seasons with the
 * chosen season's episodes. On TV these are a 220 dp season column beside an episode column; on
 * phones they are a season row above an episode list. EpisodesViewModel loads the series and owns
 * the UI state, and the item builders receive vm, onPlay and the state. The remembered
 * resumeChoice is what opens the resume dialog: a non-null (episode, extension, position) shows
 * it, and null hides it.
 */
package com.lanvora.app.ui.series

// EpisodesScreen lives here and not in EpisodesScreen.kt: the compiler would give that file a
// ComposableSingletons$EpisodesScreenKt of its own, the name the button labels already hold.

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.lanvora.app.data.api.models.Episode
import com.lanvora.app.ui.common.isPhoneLayout
import com.lanvora.app.ui.detail.formatMs
import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionGreen
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.surfaceElevated
import com.lanvora.app.ui.theme.textSecondary

/**
 * Episodi di una serie: scheda in alto, stagioni (viste/totali) e episodi della stagione scelta.
 * Un episodio parte subito; se ne è già stato visto più di un secondo chiede riprendi o ricomincia.
 */
@Composable
fun EpisodesScreen(
    seriesId: Int,
    seriesTitle: String?,
    onPlay: (episodeId: String, ext: String, title: String, resumeMs: Long) -> Unit,
    onBack: () -> Unit,
    vm: EpisodesViewModel = viewModel(),
) {
    // This stays a State object rather than a delegated value because it is handed to the item
    // builders and click actions, which can read its current value later.
    val state = vm.state.collectAsStateWithLifecycle()
    // While this screen is composed, the system back press is taken here and goes only to onBack.
    BackHandler { onBack() }
    // Keyed on seriesId, so the load runs once per series. A new seriesId cancels the running
    // effect and loads again, while ordinary recompositions never reload.
    LaunchedEffect(seriesId) { vm.load(seriesId) }
    // Episodio in attesa della scelta riprendi / ricomincia: (episodio, estensione, posizione).
    val resumeChoice = remember { mutableStateOf<Triple<Episode, String, Long>?>(null) }

    // This single check picks both the layout branch below and the outer padding: 14/12 dp on
    // phones, 32/24 dp on TV.
    val mobileLayout = isPhoneLayout()

    // Reading state.value here subscribes this composable, so any new UI state recomposes the
    // whole screen.
    val s = state.value
    Column(
        Modifier.fillMaxSize().background(backgroundDark)
            .padding(horizontal = if (mobileLayout) 14.dp else 32.dp, vertical = if (mobileLayout) 12.dp else 24.dp),
    ) {
        // The header is drawn in every branch, including loading and error. seriesTitle becomes ""
        // when null and is only the fallback for a blank or missing name.
        SeriesHeader(s, seriesTitle.orEmpty(), mobileLayout)
        Spacer(Modifier.height(16.dp))
        // Branch order sets priority: loading beats error, error beats no seasons. For example, a
        // state with isLoading true and an error set still shows the spinner.
        when {
            s.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = passionGreen)
            }
            s.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(s.error, color = passionRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            }
            // Because this branch catches an empty season list, both list layouts below always get
            // at least one season, although the current episode list may still be empty.
            s.seasons.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("Nessun episodio disponibile", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
            mobileLayout -> MobileEpisodes(state, vm, onPlay, resumeChoice)
            else -> Row(Modifier.fillMaxSize()) {
                // The season column reads the season strings from this snapshot.
                val seasons = s.seasons
                // Rebuilt only when seasons, vm or the state object changes, so recompositions
                // that keep those reuse the same item content.
                val seasonContent = remember(seasons, vm, state) { SeasonItemContent(seasons, vm, state) }
                TvLazyColumn(
                    modifier = Modifier.width(220.dp).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The key lambda casts each season to String, so the season name itself is the
                    // item key. Lazy lists need distinct keys, so two equal season strings cannot
                    // both appear. Every season gets the same null content type.
                    items(
                        count = seasons.size,
                        key = SeasonItemKey({ it as String }, seasons),
                        contentType = SeasonItemContentType(SeasonItemNullContentType, seasons),
                    ) { index -> seasonContent(this, index) }
                }
                // Gap between the fixed-width season column and the episode column, which takes
                // the remaining width through weight(1f).
                Spacer(Modifier.width(20.dp))
                val episodes = s.currentEpisodes
                // resumeChoice is not a key, because it is remembered once for the life of the
                // screen and the captured instance never changes.
                val episodeContent = remember(episodes, state, onPlay) {
                    EpisodeItemContent(episodes, state, onPlay, resumeChoice)
                }
                TvLazyColumn(
                    modifier = Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = PaddingValues(bottom = 16.dp),
                ) {
                    // Episodes are keyed by id, so ids must be distinct within the current season;
                    // keys keep item state attached to the right episode when the list changes.
                    items(
                        count = episodes.size,
                        key = EpisodeItemKey({ (it as Episode).id }, episodes),
                        contentType = EpisodeItemContentType(EpisodeItemNullContentType, episodes),
                    ) { index -> episodeContent(this, index) }
                }
            }
        }
    }

    // Read after the Column, so the dialog is composed on top of the screen, and setting
    // resumeChoice from any list recomposes this part.
    val choice = resumeChoice.value
    if (choice != null) {
        // The Triple unpacks as the episode, its extension and the saved position in milliseconds.
        val (ep, ext, resumeMs) = choice
        // The same fallback title as EpisodeRow, passed to onPlay with the episode.
        val title = ep.title ?: "Episodio"
        // Both buttons are rebuilt for each new choice. The resume button gets the saved position,
        // and the restart button below gets 0L for the same episode.
        val resume = remember(choice, onPlay) { EpisodePlayButton(onPlay, ep, ext, title, resumeMs, resumeChoice) }
        // Ricomincia: stessa chiamata con posizione 0.
        val restart = remember(choice, onPlay) { EpisodeRestartButton(onPlay, ep, ext, title, 0L, resumeChoice) }
        // Resume is the confirm button and restart the dismiss button. Tapping outside or pressing
        // back runs onDismissRequest, which clears the choice without calling onPlay.
        AlertDialog(
            onDismissRequest = { resumeChoice.value = null },
            confirmButton = { resume() },
            dismissButton = { restart() },
            title = { Text("RIPRENDI?", fontSize = 13.sp) },
            text = { Text("${formatMs(resumeMs)}. Vuoi continuare da lì o ricominciare da capo?", fontSize = 12.sp) },
            containerColor = surfaceDark,
            titleContentColor = Color.White,
            textContentColor = textSecondary,
        )
    }
}

/** Copertina, titolo, anno · genere · voto e trama della serie. */
@Composable
private fun SeriesHeader(state: EpisodesUiState, seriesTitle: String, mobile: Boolean) {
    // info may be null, for example before loading ends; each field below is null-checked, so the
    // header still renders with the cover placeholder and seriesTitle.
    val info = state.info
    Row(verticalAlignment = Alignment.Top) {
        Box(
            Modifier.width(if (mobile) 80.dp else 110.dp).aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp)).background(surfaceElevated),
            contentAlignment = Alignment.Center,
        ) {
            // Only values starting with "http" (which includes https) are loaded as images. A
            // null, blank or other cover shows the PlayCircle icon in the same 2:3 box.
            val cover = info?.cover?.takeIf { it.startsWith("http") }
            if (cover != null) {
                AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            } else {
                Icon(Icons.Default.PlayCircle, null, Modifier.size(36.dp), tint = textSecondary)
            }
        }
        Spacer(Modifier.width(16.dp))
        Column {
            // The loaded name wins when non-blank; otherwise seriesTitle is shown, which may be an
            // empty string.
            Text(
                info?.name?.takeIf { it.isNotBlank() } ?: seriesTitle,
                color = Color.White, fontSize = if (mobile) 20.sp else 26.sp, fontWeight = FontWeight.Black,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Null entries drop out and the rest are joined with " · ". For example, releaseDate
            // "2019-05-01", genre "Drama", rating "8.1" and three seasons give "2019 · Drama · ★
            // 8.1 · 3 stagioni".
            val meta = listOfNotNull(
                info?.releaseDate?.take(4)?.takeIf { it.isNotBlank() },
                info?.genre?.takeIf { it.isNotBlank() },
                info?.rating?.takeIf { it.isNotBlank() }?.let { "★ $it" },
                "${state.seasons.size} stagioni".takeIf { state.seasons.isNotEmpty() },
            )
            // When every part is missing, both the spacer and the line are skipped, so no empty
            // gap is left.
            if (meta.isNotEmpty()) {
                Spacer(Modifier.height(6.dp))
                Text(meta.joinToString(" · "), color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }
            // A blank or missing plot leaves out both its spacer and its text. The plot is clipped
            // to 4 lines on phones and 3 on TV.
            info?.plot?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(8.dp))
                Text(
                    it, color = Color.White.copy(alpha = 0.9f), fontSize = 12.sp, lineHeight = 17.sp,
                    maxLines = if (mobile) 4 else 3, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Telefono: stagioni in una fila, episodi in lista. */
@Composable
private fun MobileEpisodes(
    state: State<EpisodesUiState>,
    vm: EpisodesViewModel,
    onPlay: (String, String, String, Long) -> Unit,
    resumeChoice: MutableState<Triple<Episode, String, Long>?>,
) {
    // One snapshot for this pass: the season row, the selection check and the episode list all
    // read the same state.
    val s = state.value
    Column(Modifier.fillMaxSize()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The season string is the key here too, so seasons must be distinct, as in the TV
            // column.
            items(s.seasons.size, key = { s.seasons[it] }) { i ->
                val season = s.seasons[i]
                // seasonProgress gives a pair read as watched and total, which SeasonRow shows as
                // "watched/total".
                val (watched, total) = s.seasonProgress(season)
                // One action per (vm, season) pair, kept across recompositions so SeasonRow
                // receives the same callback instance.
                val onSelect = remember(vm, season) { SelectSeasonAction(vm, season) }
                // A row is marked selected by string equality with selectedSeason. The fixed 150
                // dp width keeps the row's chips the same size.
                SeasonRow(season, season == s.selectedSeason, onSelect, watched, total, Modifier.width(150.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        // These are the episodes of the selected season only; the season row above changes which
        // list this is.
        val episodes = s.currentEpisodes
        // Stessa scelta della TV: subito, o riprendi / ricomincia.
        val onEpisodeClick: (Episode) -> Unit = remember(state, onPlay) {
            { ep -> ResumeOrSelectAction(ep, resumeChoice, onPlay, state).invoke() }
        }
        // Built on every recomposition of MobileEpisodes from the current episodes, click handler
        // and snapshot, with no remember around it.
        val content = ItemContent(episodes, onEpisodeClick, s)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(bottom = 16.dp)) {
            // Same keying as the TV episode column: episode id as key and a single null content
            // type for every row.
            items(
                count = episodes.size,
                key = ItemKeyLambda({ (it as Episode).id }, episodes),
                contentType = ItemContentTypeLambda(ItemsNullContentType, episodes),
            ) { index -> content(this, index) }
        }
    }
}

/** Riga di una stagione con episodi visti su totali; verde se scelta. */
@Composable
internal fun SeasonRow(
    season: String,
    isSelected: Boolean,
    onClick: () -> Unit,
    watched: Int,
    total: Int,
    modifier: Modifier = Modifier,
) {
    // One interaction source is shared by hoverable and clickable, so D-pad focus and pointer
    // hover are both read from it.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val active = focused || hovered
    // Order sets priority: focus or hover (white) beats selection (green), which beats the default
    // surface. A focused, selected row is therefore white with black text.
    val bg = when {
        active -> Color.White
        isSelected -> passionGreen
        else -> surfaceDark
    }
    // clip comes before background so the fill has rounded corners. padding comes last so the
    // whole row, padding included, is clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .hoverable(src)
            .clickable(interactionSource = src, indication = ripple(bounded = true), onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) takes the free width, pushing the count to the right edge and cutting long
        // names to one line.
        Text(
            "Stagione $season",
            modifier = Modifier.weight(1f),
            color = if (active) Color.Black else Color.White,
            fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
        )
        // The count is black when active. Otherwise it is white when the season is selected or
        // complete (total above 0 and watched equal to total, such as 10/10) and secondary
        // otherwise, so 0/0 stays secondary unless selected.
        Text(
            "$watched/$total",
            color = if (active) Color.Black else if (isSelected || (total > 0 && watched == total)) Color.White else textSecondary,
            fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Riga di un episodio: numero, titolo, barra di avanzamento o segno di visto. */
@Composable
internal fun EpisodeRow(episode: Episode, onClick: () -> Unit, progressPct: Float?, finished: Boolean) {
    // Same focus-or-hover pattern as SeasonRow: one source drives both the highlight and the
    // clickable.
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val active = focused || hovered
    // An active row gets a raised surface and a 2 dp green border. Inactive rows get a 0 dp
    // transparent border, so the layout does not shift on focus.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (active) surfaceElevated else surfaceDark)
            .border(if (active) 2.dp else 0.dp, if (active) passionGreen else Color.Transparent, RoundedCornerShape(8.dp))
            .hoverable(src)
            .clickable(interactionSource = src, indication = ripple(bounded = true, color = passionGreen), onClick = onClick),
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(28.dp).clip(CircleShape).background(if (active) passionGreen else surfaceElevated),
                contentAlignment = Alignment.Center,
            ) {
                // A finished episode shows a check with a spoken description; otherwise a play
                // icon without one is shown.
                if (finished) {
                    Icon(Icons.Default.Check, contentDescription = "Già visto", Modifier.size(16.dp), tint = Color.White)
                } else {
                    Icon(Icons.Default.PlayArrow, null, Modifier.size(16.dp), tint = Color.White)
                }
            }
            Spacer(Modifier.width(12.dp))
            // The number is turned to text and any surrounding double quotes are trimmed, so
            // "\"5\"" becomes "5" and shows as "E5". A null or blank number leaves out both the
            // label and its spacer.
            val num = episode.episodeNum?.toString()?.trim('"')?.takeIf { it.isNotBlank() }
            if (num != null) {
                Text("E$num", color = passionGreen, fontSize = 12.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.width(10.dp))
            }
            // Episodes without a title show "Episodio", the same text EpisodesScreen passes to
            // onPlay.
            Text(
                episode.title ?: "Episodio",
                modifier = Modifier.weight(1f),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // A finished episode gets both the check icon and this label, and never the progress
            // bar below.
            if (finished) {
                Spacer(Modifier.width(10.dp))
                Text("VISTO", color = passionGreen, fontSize = 10.sp, fontWeight = FontWeight.Black)
            }
        }
        // Barra solo per gli episodi iniziati e non finiti.
        if (progressPct != null && !finished) {
            // The track spans the full width at 18% white; the green fill on top shows progress.
            Box(Modifier.fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.18f))) {
                // The fraction is clamped to 0..1: 0.4 fills 40%, 1.7 fills everything and -0.2
                // fills nothing.
                Box(Modifier.fillMaxWidth(progressPct.coerceIn(0f, 1f)).fillMaxHeight().background(passionGreen))
            }
        }
    }
}
