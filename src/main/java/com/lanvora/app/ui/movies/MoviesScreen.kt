package com.lanvora.app.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.common.PosterSkeleton
import com.lanvora.app.ui.common.animatedFocusScale
import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.surfaceElevated
import com.lanvora.app.ui.theme.textSecondary

/**
 * Catalogo film: categorie a sinistra e griglia di locandine su TV, chip e griglia compatta su
 * telefono in verticale. Un clic apre il dettaglio con (streamId, estensione, nome).
 */
@Composable
fun MoviesScreen(
    onVodClick: (streamId: Int, ext: String, name: String) -> Unit,
    onBack: () -> Unit,
    vm: MoviesViewModel = viewModel(),
) {
    val state by vm.state.collectAsStateWithLifecycle()
    BackHandler { onBack() }

    // Stesso criterio della scheda film: telefono in verticale → layout compatto.
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    val prefs = remember { UserPrefs.get(context) }
    val deviceMode by prefs.deviceModeFlow.collectAsStateWithLifecycle(initialValue = null)
    // Colonne della griglia TV dalle impostazioni (densità 3..6).
    val columns by prefs.gridDensityFlow.collectAsStateWithLifecycle(initialValue = 5)
    val mobileLayout = (deviceMode == "mobile" &&
            configuration.screenWidthDp < configuration.screenHeightDp) ||
        configuration.screenWidthDp < 600 &&
            configuration.screenHeightDp > configuration.screenWidthDp

    val selected = state.selectedCategoryId.orEmpty()
    if (mobileLayout) {
        MobileMoviesLayout(
            state = state,
            onCategorySelected = vm::selectCategory,
            onSearch = vm::setSearch,
            onRefresh = vm::refresh,
            onMovieClick = onVodClick,
        )
    } else Row(modifier = Modifier.fillMaxSize().background(backgroundDark)) {
        CategoriesSidebar(
            categories = state.categories,
            selectedCategoryId = selected,
            onCategorySelected = vm::selectCategory,
            modifier = Modifier.width(230.dp).fillMaxHeight().background(surfaceDark),
        )
        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 24.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(4.dp).height(20.dp).clip(RoundedCornerShape(2.dp)).background(passionRed))
                Spacer(Modifier.width(10.dp))
                Text("FILM", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                Spacer(Modifier.width(10.dp))
                Text("${state.movies.size}", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(16.dp))
                SearchField(state.searchQuery, vm::setSearch, Modifier.weight(1f))
                Spacer(Modifier.width(10.dp))
                RefreshButton(vm::refresh)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "OK per aprire · tieni premuto OK per aggiungere o togliere dai preferiti",
                color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            MoviesContent(state, selected, columns = columns) { movies ->
                MoviesGrid(movies, state.favorites, columns, vm::toggleFavorite, onVodClick)
            }
        }
    }
}

/** Caricamento, errore, lista vuota o la griglia data. */
@Composable
private fun MoviesContent(
    state: MoviesUiState,
    selectedCategoryId: String,
    columns: Int,
    grid: @Composable (List<VodStream>) -> Unit,
) {
    when {
        state.isLoading -> LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            userScrollEnabled = false,
            modifier = Modifier.fillMaxSize(),
        ) {
            items(columns * 2) { PosterSkeleton() }
        }
        state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(state.error, color = passionRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        state.movies.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.Movie, null, Modifier.size(52.dp), tint = textSecondary)
                Spacer(Modifier.height(14.dp))
                Text(
                    when {
                        state.searchQuery.isNotBlank() -> "Nessun film per \"${state.searchQuery.trim()}\""
                        selectedCategoryId == MoviesUiState.FAVORITES_CATEGORY_ID -> "Nessun film nei preferiti"
                        else -> "Nessun film in questa categoria"
                    },
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        else -> grid(state.movies)
    }
}

/** Colonna delle categorie: "Tutti" in cima, poi preferiti, recenti e le categorie del pannello. */
@Composable
private fun CategoriesSidebar(
    categories: List<VodCategory>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    TvLazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 18.dp, horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            val onAll = remember(onCategorySelected) { { onCategorySelected(MoviesUiState.ALL_CATEGORY_ID) } }
            CategoryRow("Tutti", selectedCategoryId == MoviesUiState.ALL_CATEGORY_ID, onAll)
        }
        items(
            count = categories.size,
            key = CategoriesSidebarItemsKey({ (it as VodCategory).categoryId }, categories),
            contentType = CategoriesSidebarItemsContentType(CategoriesSidebarItemsNullKey, categories),
        ) { index ->
            val cat = categories[index]
            val onClick = remember(onCategorySelected, cat) { CategoriesSidebarCategoryClick(onCategorySelected, cat) }
            CategoryRow(cat.categoryName, selectedCategoryId == cat.categoryId, onClick)
        }
    }
}

/** Riga della colonna categorie: rossa se scelta, chiara a fuoco. */
@Composable
internal fun CategoryRow(name: String, isSelected: Boolean, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val active = focused || hovered
    val bg = when {
        active -> Color.White
        isSelected -> passionRed
        else -> Color.Transparent
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .hoverable(src)
            .clickable(interactionSource = src, indication = ripple(bounded = true), onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        Text(
            name,
            color = if (active) Color.Black else Color.White,
            fontSize = 13.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Griglia TV: le colonne seguono la densità scelta nelle impostazioni. */
@Composable
private fun MoviesGrid(
    movies: List<VodStream>,
    favorites: Set<Int>,
    columns: Int,
    onToggleFavorite: (Int) -> Unit,
    onMovieClick: (Int, String, String) -> Unit,
) {
    val content = remember(movies, favorites, onToggleFavorite, onMovieClick) {
        ItemContentLambda(movies, favorites, onToggleFavorite, onMovieClick)
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        items(
            count = movies.size,
            key = MoviesGridItemsKey({ (it as VodStream).streamId }, movies),
            span = ItemSpanLambda({ _, _ -> TvGridItemSpan(1) }, movies),
            contentType = ContentTypeLambda(MoviesGridItemsNullKey, movies),
        ) { index -> content(this, index) }
    }
}

/** Locandina TV: OK apre il film, OK tenuto premuto alterna il preferito. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MoviePoster(
    movie: VodStream,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onMovieClick: () -> Unit,
) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val pressed by src.collectIsPressedAsState()
    val active = focused || hovered || pressed
    Column(
        Modifier
            .animatedFocusScale(src)
            .hoverable(src)
            .combinedClickable(
                interactionSource = src,
                indication = ripple(bounded = true, color = passionRed),
                onLongClick = onToggleFavorite,
                onClick = onMovieClick,
            ),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(surfaceElevated)
                .border(if (active) 2.dp else 0.dp, if (active) passionRed else Color.Transparent, RoundedCornerShape(8.dp)),
        ) {
            PosterImage(movie)
            if (isFavorite) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Star, contentDescription = "Preferito", Modifier.size(14.dp), tint = Color(0xFFFBBF24))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            movie.name,
            color = if (active) Color.White else Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Locandina dal pannello, o icona segnaposto se manca un URL http. */
@Composable
private fun PosterImage(movie: VodStream) {
    val poster = movie.streamIcon?.takeIf { it.startsWith("http") }
    if (poster != null) {
        AsyncImage(model = poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.Movie, null, Modifier.size(40.dp), tint = textSecondary)
        }
    }
}

/** Campo di ricerca nel titolo; filtra la categoria scelta a ogni tasto. */
@Composable
internal fun SearchField(
    query: String,
    onSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "Cerca film…",
) {
    Row(
        modifier = modifier.clip(RoundedCornerShape(10.dp)).background(surfaceDark)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.Search, null, Modifier.size(18.dp), tint = textSecondary)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f)) {
            if (query.isEmpty()) Text(placeholder, color = textSecondary, fontSize = 13.sp)
            BasicTextField(
                value = query,
                onValueChange = onSearch,
                singleLine = true,
                textStyle = TextStyle(color = Color.White, fontSize = 13.sp),
                cursorBrush = SolidColor(passionRed),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

@Composable
internal fun RefreshButton(onRefresh: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val active = focused || hovered
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(if (active) passionRed else surfaceDark)
            .hoverable(src)
            .clickable(interactionSource = src, indication = ripple(bounded = true), onClick = onRefresh),
        contentAlignment = Alignment.Center,
    ) {
        Icon(Icons.Default.Refresh, contentDescription = "Aggiorna", Modifier.size(18.dp), tint = Color.White)
    }
}

/** Telefono: titolo e ricerca, categorie in una fila di chip, griglia compatta. */
@Composable
private fun MobileMoviesLayout(
    state: MoviesUiState,
    onCategorySelected: (String) -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onMovieClick: (Int, String, String) -> Unit,
) {
    val selected = state.selectedCategoryId.orEmpty()
    // "Tutti" in testa, come nella colonna TV.
    val chips = listOf(VodCategory(MoviesUiState.ALL_CATEGORY_ID, "Tutti")) + state.categories
    Column(Modifier.fillMaxSize().background(backgroundDark).padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("FILM", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            Spacer(Modifier.width(12.dp))
            SearchField(state.searchQuery, onSearch, Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            RefreshButton(onRefresh)
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chips.size, key = { chips[it].categoryId }) { i ->
                val cat = chips[i]
                val active = cat.categoryId == selected
                Box(
                    Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (active) passionRed else surfaceDark)
                        .clickable { onCategorySelected(cat.categoryId) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(cat.categoryName, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        MoviesContent(state, selected, columns = 3) { movies ->
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(
                    count = movies.size,
                    key = MobileMoviesLayoutItemsKey({ (it as VodStream).streamId }, movies),
                    span = MobileMoviesLayoutItemsSpan({ GridItemSpan(1) }, movies),
                    contentType = MobileMoviesLayoutItemsContentType(MobileMoviesLayoutItemsNullKey, movies),
                ) { index ->
                    val stream = movies[index]
                    val onClick = remember(stream, onMovieClick) { MobileMoviesLayoutMovieClick(stream, onMovieClick) }
                    MobileMoviePoster(stream, onClick)
                }
            }
        }
    }
}

/** Locandina compatta per telefono, con titolo sotto. */
@Composable
internal fun MobileMoviePoster(stream: VodStream, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(surfaceElevated),
        ) {
            PosterImage(stream)
            Box(
                Modifier.fillMaxWidth().height(30.dp).align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            stream.name, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
