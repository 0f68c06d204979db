package com.lanvora.app.ui.series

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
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
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.common.PosterSkeleton
import com.lanvora.app.ui.common.animatedFocusScale
import com.lanvora.app.ui.movies.RefreshButton
import com.lanvora.app.ui.movies.SearchField
import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionGreen
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.surfaceElevated
import com.lanvora.app.ui.theme.textSecondary

/**
 * Catalogo serie: categorie a sinistra e griglia di locandine su TV, chip e griglia compatta su
 * telefono in verticale. Un clic apre gli episodi con (seriesId, nome).
 */
@Composable
fun SeriesScreen(
    onSeriesClick: (Int, String) -> Unit,
    onBack: () -> Unit,
    vm: SeriesViewModel = viewModel(),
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
        MobileSeriesLayout(
            state = state,
            onCategorySelected = vm::selectCategory,
            onSearch = vm::setSearch,
            onRefresh = vm::refresh,
            onSeriesClick = onSeriesClick,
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
                Box(Modifier.width(4.dp).height(20.dp).clip(RoundedCornerShape(2.dp)).background(passionGreen))
                Spacer(Modifier.width(10.dp))
                Text("SERIE TV", color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                Spacer(Modifier.width(10.dp))
                Text("${state.series.size}", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(16.dp))
                SearchField(state.searchQuery, vm::setSearch, Modifier.weight(1f), placeholder = "Cerca serie…")
                Spacer(Modifier.width(10.dp))
                RefreshButton(vm::refresh)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                "OK per gli episodi · tieni premuto OK per aggiungere o togliere dai preferiti",
                color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(12.dp))
            SeriesContent(state, selected, columns = columns) { series ->
                SeriesGrid(series, state.favorites, columns, vm::toggleFavorite, onSeriesClick)
            }
        }
    }
}

/** Caricamento, errore, lista vuota o la griglia data. */
@Composable
private fun SeriesContent(
    state: SeriesUiState,
    selectedCategoryId: String,
    columns: Int,
    grid: @Composable (List<Series>) -> Unit,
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
        state.series.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Default.PlayCircle, null, Modifier.size(52.dp), tint = textSecondary)
                Spacer(Modifier.height(14.dp))
                Text(
                    when {
                        state.searchQuery.isNotBlank() -> "Nessuna serie per \"${state.searchQuery.trim()}\""
                        selectedCategoryId == SeriesUiState.FAVORITES_CATEGORY_ID -> "Nessuna serie nei preferiti"
                        else -> "Nessuna serie in questa categoria"
                    },
                    color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
        else -> grid(state.series)
    }
}

/** Colonna delle categorie: "Tutte" in cima, poi preferite, recenti e le categorie del pannello. */
@Composable
private fun CategoriesSidebar(
    categories: List<SeriesCategory>,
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
            val onAll = remember(onCategorySelected) { { onCategorySelected(SeriesUiState.ALL_CATEGORY_ID) } }
            CategoryRow("Tutte", selectedCategoryId == SeriesUiState.ALL_CATEGORY_ID, onAll)
        }
        items(
            count = categories.size,
            key = CategoriesSidebarItemKey({ (it as SeriesCategory).categoryId }, categories),
            contentType = CategoriesSidebarContentType(CategoriesSidebarDefaultKey, categories),
        ) { index ->
            val category = categories[index]
            val onClick = remember(onCategorySelected, category) { CategoryClickAction(onCategorySelected, category) }
            CategoryRow(category.categoryName, selectedCategoryId == category.categoryId, onClick)
        }
    }
}

/** Riga della colonna categorie: verde se scelta, chiara a fuoco. */
@Composable
internal fun CategoryRow(name: String, isSelected: Boolean, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val active = focused || hovered
    val bg = when {
        active -> Color.White
        isSelected -> passionGreen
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
private fun SeriesGrid(
    series: List<Series>,
    favorites: Set<Int>,
    columns: Int,
    onToggleFavorite: (Int) -> Unit,
    onSeriesClick: (Int, String) -> Unit,
) {
    val content = remember(series, favorites, onToggleFavorite, onSeriesClick) {
        SeriesGridItem(series, favorites, onToggleFavorite, onSeriesClick)
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        items(
            count = series.size,
            key = SeriesGridItemKey({ (it as Series).seriesId }, series),
            span = SeriesGridItemSpan({ _, _ -> TvGridItemSpan(1) }, series),
            contentType = SeriesGridContentType(SeriesGridDefaultKey, series),
        ) { index -> content(this, index) }
    }
}

/** Locandina TV: OK apre gli episodi, OK tenuto premuto alterna il preferito. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SeriesPoster(series: Series, isFavorite: Boolean, onToggleFavorite: () -> Unit, onClick: () -> Unit) {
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
                indication = ripple(bounded = true, color = passionGreen),
                onLongClick = onToggleFavorite,
                onClick = onClick,
            ),
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(8.dp))
                .background(surfaceElevated)
                .border(if (active) 2.dp else 0.dp, if (active) passionGreen else Color.Transparent, RoundedCornerShape(8.dp)),
        ) {
            CoverImage(series)
            if (isFavorite) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Star, contentDescription = "Preferita", Modifier.size(14.dp), tint = Color(0xFFFBBF24))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            series.name,
            color = if (active) Color.White else Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Copertina dal pannello, o icona segnaposto se manca un URL http. */
@Composable
private fun CoverImage(series: Series) {
    val cover = series.cover?.takeIf { it.startsWith("http") }
    if (cover != null) {
        AsyncImage(model = cover, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(Icons.Default.PlayCircle, null, Modifier.size(40.dp), tint = textSecondary)
        }
    }
}

/** Telefono: titolo e ricerca, categorie in una fila di chip, griglia compatta. */
@Composable
private fun MobileSeriesLayout(
    state: SeriesUiState,
    onCategorySelected: (String) -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onSeriesClick: (Int, String) -> Unit,
) {
    val selected = state.selectedCategoryId.orEmpty()
    // "Tutte" in testa, come nella colonna TV.
    val chips = listOf(SeriesCategory(SeriesUiState.ALL_CATEGORY_ID, "Tutte")) + state.categories
    Column(Modifier.fillMaxSize().background(backgroundDark).padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("SERIE TV", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            Spacer(Modifier.width(12.dp))
            SearchField(state.searchQuery, onSearch, Modifier.weight(1f), placeholder = "Cerca serie…")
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
                        .background(if (active) passionGreen else surfaceDark)
                        .clickable { onCategorySelected(cat.categoryId) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(cat.categoryName, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        SeriesContent(state, selected, columns = 3) { series ->
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(
                    count = series.size,
                    key = MobileSeriesItemKey({ (it as Series).seriesId }, series),
                    span = MobileSeriesItemSpan({ _, _ -> GridItemSpan(1) }, series),
                    contentType = MobileSeriesContentType(MobileSeriesDefaultKey, series),
                ) { index ->
                    val item = series[index]
                    val onClick = remember(onSeriesClick, item) { MobileSeriesClickAction(onSeriesClick, item) }
                    MobileSeriesPoster(item, onClick)
                }
            }
        }
    }
}

/** Locandina compatta per telefono, con titolo sotto. */
@Composable
internal fun MobileSeriesPoster(series: Series, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(surfaceElevated),
        ) {
            CoverImage(series)
            Box(
                Modifier.fillMaxWidth().height(30.dp).align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            series.name, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}
