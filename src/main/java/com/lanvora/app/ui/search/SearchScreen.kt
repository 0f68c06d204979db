/*
 * Shows a full-screen TV search overlay. It has a text field that sends every edit to
 * SearchViewModel.search, and below it up to three horizontally scrolling result rows for live
 * channels, movies and series, all read from the view model's state flow. SearchScreen renders
 * whatever state holds and forwards a chosen card's identifiers through one of three callbacks;
 * back presses go to onBack. The four internal composables draw the section header and the three
 * card styles used in those rows.
 */
package com.lanvora.app.ui.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.surfaceVariant
import com.lanvora.app.ui.theme.textTertiary

/**
 * Reads query, live, movies and series from the state. The default model comes from viewModel(),
 * so recomposing under the same ViewModelStoreOwner reuses one instance and keeps the query.
 */
@Composable
fun SearchScreen(
    onBack: () -> Unit,
    onPlayLive: (Int, String) -> Unit,
    onMovieDetail: (Int, String, String) -> Unit,
    onSeriesDetail: (Int, String) -> Unit,
    model: SearchViewModel = viewModel()
) {
    // Enabled unconditionally, so while this screen is composed the system back press always goes
    // to onBack and never reaches handlers further out.
    BackHandler(enabled = true) { onBack() }
    // Recomposes on each state emission; because the query and the three lists come from one state
    // object, they are drawn consistently in the same frame.
    val state by model.state.collectAsState()
    // Kept with remember so the same requester stays attached to the field's focusRequester
    // modifier across recompositions.
    val focusRequester = remember { FocusRequester() }
    // Runs once per entry into composition. requestFocus throws if the requester is not yet
    // attached, and runCatching swallows that, leaving the screen usable with the field simply
    // unfocused.
    LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }

    // The 0.96 alpha lets a faint trace of whatever lies beneath show through the overlay.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundDark.copy(alpha = 0.96f)),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(40.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Barra input grande
            Row(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(surfaceDark)
                    .padding(horizontal = 22.dp, vertical = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A decorative glyph only; it is not clickable and does not take focus.
                Text("🔍", color = passionRed, fontSize = 28.sp)
                Spacer(Modifier.width(16.dp))
                // This is a controlled field: it always displays state.query, so a keystroke
                // becomes visible only once the view model's state carries the new text back.
                BasicTextField(
                    value = state.query,
                    onValueChange = model::search,
                    textStyle = TextStyle(
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold
                    ),
                    cursorBrush = SolidColor(passionRed),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
                )
            }

            // isBlank means a query of only spaces, such as "   ", still shows this hint instead
            // of results or the no-results message.
            if (state.query.isBlank()) {
                Spacer(Modifier.height(18.dp))
                Text(
                    "Inizia a digitare per cercare in Live TV, Film e Serie",
                    color = textTertiary,
                    fontSize = 14.sp
                )
            } else {
                Spacer(Modifier.height(20.dp))
                // weight(1f) gives the list only the height left below the input bar, so it
                // scrolls inside the screen instead of being measured with unbounded height.
                TvLazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Each section is a single lazy item wrapping a header and a row, and empty
                    // sections are left out entirely. With 3 channels, for example, the header
                    // reads "LIVE TV 3 risultati".
                    if (state.live.isNotEmpty()) {
                        item {
                            Column {
                                SectionHeader("LIVE TV", "${state.live.size} risultati")
                                Spacer(Modifier.height(10.dp))
                                TvLazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // Passes the channel's streamId and name straight to
                                    // onPlayLive.
                                    items(state.live) { ch ->
                                        LiveSearchCard(ch) { onPlayLive(ch.streamId, ch.name) }
                                    }
                                }
                            }
                        }
                    }
                    if (state.movies.isNotEmpty()) {
                        item {
                            Column {
                                SectionHeader("FILM", "${state.movies.size} risultati")
                                Spacer(Modifier.height(10.dp))
                                TvLazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // A null containerExtension falls back to "mp4", so a movie
                                    // with id 42 and no extension calls onMovieDetail(42, "mp4",
                                    // name).
                                    items(state.movies) { m ->
                                        VodSearchCard(m) { onMovieDetail(m.streamId, m.containerExtension ?: "mp4", m.name) }
                                    }
                                }
                            }
                        }
                    }
                    if (state.series.isNotEmpty()) {
                        item {
                            Column {
                                SectionHeader("SERIE", "${state.series.size} risultati")
                                Spacer(Modifier.height(10.dp))
                                TvLazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                    // Series use seriesId, not a stream id, when opening their
                                    // detail.
                                    items(state.series) { s ->
                                        SeriesSearchCard(s) { onSeriesDetail(s.seriesId, s.name) }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only with a non-blank query and all three lists empty. The message
                    // quotes the raw query: for abc it reads Nessun risultato per "abc".
                    if (state.live.isEmpty() && state.movies.isEmpty() && state.series.isEmpty()) {
                        item {
                            Text(
                                "Nessun risultato per \"${state.query}\"",
                                color = textTertiary,
                                fontSize = 14.sp
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Puts a bold red tracked title and a smaller grey subtitle on one centred row; the subtitle
 * carries the result count.
 */
@Composable
internal fun SectionHeader(title: String, subtitle: String) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = passionRed, fontSize = 13.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
        Spacer(Modifier.width(12.dp))
        Text(subtitle, color = textTertiary, fontSize = 11.sp)
    }
}

/**
 * The card's fixed 180x80 size keeps the live row even. Focus is signalled by switching the
 * container to passionRed and scaling to 1.05.
 */
@Composable
internal fun LiveSearchCard(stream: LiveStream, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width = 180.dp, height = 80.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = surfaceVariant,
            contentColor = Color.White,
            focusedContainerColor = passionRed,
            focusedContentColor = Color.White
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f)
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            // Shows the channel number when present and an em dash when num is null, so every card
            // keeps the same two-line layout.
            Text(stream.num?.toString() ?: "—", color = Color.White.copy(alpha = 0.7f), fontSize = 10.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            // Two lines with an ellipsis keep long channel names inside the fixed 80dp height.
            Text(stream.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * A 160x240 poster card. The focused container colour equals the unfocused one, so focus shows
 * only through the 3dp red border and the 1.06 scale.
 */
@Composable
internal fun VodSearchCard(stream: VodStream, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width = 160.dp, height = 240.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = surfaceVariant, focusedContainerColor = surfaceVariant),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = BorderStroke(3.dp, passionRed), shape = RoundedCornerShape(8.dp))
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // Loads an image only when streamIcon starts with "http", which https URLs also
            // satisfy. A null icon or any other value leaves the plain surfaceVariant background.
            stream.streamIcon?.takeIf { it.startsWith("http") }?.let {
                AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // Declared after the image, so it is drawn on top of it. It is a 60dp fade from
            // transparent to 85% black that keeps the white title readable over bright posters.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                    .align(Alignment.BottomCenter)
            )
            // Declared last, so it sits above the gradient at the bottom-left; longer names are
            // cut to two lines with an ellipsis.
            Text(
                stream.name,
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * The same layout and focus treatment as VodSearchCard, but it reads the series' cover and name.
 */
@Composable
internal fun SeriesSearchCard(series: Series, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        modifier = Modifier.size(width = 160.dp, height = 240.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(containerColor = surfaceVariant, focusedContainerColor = surfaceVariant),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(border = BorderStroke(3.dp, passionRed), shape = RoundedCornerShape(8.dp))
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.06f)
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            // The same rule as for movie icons: a null cover or one not starting with "http" shows
            // no image.
            series.cover?.takeIf { it.startsWith("http") }?.let {
                AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            // The same bottom fade as the movie card, drawn over the cover so the title stays
            // legible.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(60.dp)
                    .background(Brush.verticalGradient(colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                    .align(Alignment.BottomCenter)
            )
            // The series name is clamped to two lines so the card never grows beyond 240dp.
            Text(
                series.name,
                modifier = Modifier.align(Alignment.BottomStart).padding(8.dp),
                color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
    }
}
