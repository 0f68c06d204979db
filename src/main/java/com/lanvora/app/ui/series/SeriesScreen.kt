/*
 * The series catalogue collects SeriesViewModel's state and hands CatalogFrame two layouts: a
 * category sidebar with a fixed-column poster grid for TV, and a chip-and-compact-grid layout for
 * phones. Both layouts go through SeriesContent, which picks the empty-list message and passes the
 * series list to the grid only when there is something to show. Search, refresh, category choice
 * and favourite toggling all go straight to view model methods.
 */
package com.lanvora.app.ui.series

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.list.TvLazyColumn
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.ui.common.CatalogCategoryRow
import com.lanvora.app.ui.common.CatalogContent
import com.lanvora.app.ui.common.CatalogFrame
import com.lanvora.app.ui.common.CatalogPoster
import com.lanvora.app.ui.common.MobileCatalog
import com.lanvora.app.ui.common.MobileCatalogPoster
import com.lanvora.app.ui.theme.passionGreen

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
    // Delegated, so each read of state gets the current value; the sidebar, mobile and grid
    // lambdas read it when they run.
    val state by vm.state.collectAsStateWithLifecycle()
    BackHandler { onBack() }

    // A null category id becomes an empty string, which the sidebar highlight and the
    // empty-message check both compare against.
    val selected = state.selectedCategoryId.orEmpty()
    // The count is the size of state.series, the same list the grid shows; the title, accent and
    // hint are fixed for this screen.
    CatalogFrame(
        title = "SERIE TV",
        count = state.series.size,
        accent = passionGreen,
        query = state.searchQuery,
        onSearch = vm::setSearch,
        placeholder = "Cerca serie…",
        onRefresh = vm::refresh,
        hint = "OK per gli episodi · tieni premuto OK per aggiungere o togliere dai preferiti",
        sidebar = { modifier -> CategoriesSidebar(state.categories, selected, vm::selectCategory, modifier) },
        mobile = {
            MobileSeriesLayout(
                state = state,
                onCategorySelected = vm::selectCategory,
                onSearch = vm::setSearch,
                onRefresh = vm::refresh,
                onSeriesClick = onSeriesClick,
            )
        },
    ) { columns ->
        SeriesContent(state, selected, columns = columns) { series ->
            SeriesGrid(series, state.favorites, columns, vm::toggleFavorite, onSeriesClick)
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
) = CatalogContent(
    isLoading = state.isLoading,
    error = state.error,
    isEmpty = state.series.isEmpty(),
    columns = columns,
    emptyIcon = Icons.Default.PlayCircle,
    emptyText = when {
        // A non-blank search always takes the first message, even inside favourites. The query is
        // trimmed for display, so "  lost " shows as "lost" in the message.
        state.searchQuery.isNotBlank() -> "Nessuna serie per \"${state.searchQuery.trim()}\""
        // Only the favourites category gets its own message; every other category, including the
        // all-series one, gets the generic line.
        selectedCategoryId == SeriesUiState.FAVORITES_CATEGORY_ID -> "Nessuna serie nei preferiti"
        else -> "Nessuna serie in questa categoria"
    },
) { grid(state.series) }

/** Colonna delle categorie: "Tutte" in cima, poi preferite, recenti e le categorie del pannello. */
@Composable
private fun CategoriesSidebar(
    categories: List<SeriesCategory>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier comes from CatalogFrame, which sets the sidebar's size and place.
    TvLazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 18.dp, horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // "Tutte" is its own unkeyed item ahead of the categories, so it is shown even when the
        // category list is empty.
        item {
            // Remembered per callback, so the row keeps one click lambda while onCategorySelected
            // stays the same.
            val onAll = remember(onCategorySelected) { { onCategorySelected(SeriesUiState.ALL_CATEGORY_ID) } }
            CategoryRow("Tutte", selectedCategoryId == SeriesUiState.ALL_CATEGORY_ID, onAll)
        }
        // Categories are keyed by categoryId, which must therefore be unique in the list, and all
        // of them share one null content type.
        items(
            count = categories.size,
            key = CategoriesSidebarItemKey({ (it as SeriesCategory).categoryId }, categories),
            contentType = CategoriesSidebarContentType(CategoriesSidebarNullContentType, categories),
        ) { index ->
            val category = categories[index]
            // One click action per (callback, category), kept across recompositions like the
            // "Tutte" lambda.
            val onClick = remember(onCategorySelected, category) { CategoryClickAction(onCategorySelected, category) }
            // A row is highlighted only when its id equals the selected id exactly.
            CategoryRow(category.categoryName, selectedCategoryId == category.categoryId, onClick)
        }
    }
}

/** Riga della colonna categorie: verde se scelta, chiara a fuoco. */
@Composable
internal fun CategoryRow(name: String, isSelected: Boolean, onClick: () -> Unit) =
    CatalogCategoryRow(name, isSelected, passionGreen, onClick)

/** Griglia TV: le colonne seguono la densità scelta nelle impostazioni. */
@Composable
private fun SeriesGrid(
    series: List<Series>,
    favorites: Set<Int>,
    columns: Int,
    onToggleFavorite: (Int) -> Unit,
    onSeriesClick: (Int, String) -> Unit,
) {
    // favorites is a key, so toggling a favourite rebuilds the item content and the posters pick
    // up the new set.
    val content = remember(series, favorites, onToggleFavorite, onSeriesClick) {
        SeriesGridItem(series, favorites, onToggleFavorite, onSeriesClick)
    }
    // The column count comes from CatalogFrame, and GridCells.Fixed keeps it exact whatever the
    // width.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Each series is keyed by seriesId and every cell spans exactly one column.
        items(
            count = series.size,
            key = SeriesGridItemKey({ (it as Series).seriesId }, series),
            span = SeriesGridItemSpan({ _, _ -> TvGridItemSpan(1) }, series),
            contentType = SeriesGridContentType(SeriesGridNullContentType, series),
        ) { index -> content(this, index) }
    }
}

/** Locandina TV: OK apre gli episodi, OK tenuto premuto alterna il preferito. */
@Composable
internal fun SeriesPoster(series: Series, isFavorite: Boolean, onToggleFavorite: () -> Unit, onClick: () -> Unit) =
    CatalogPoster(series.name, series.cover, Icons.Default.PlayCircle, passionGreen, isFavorite, "Preferita", onToggleFavorite, onClick)

/** Telefono: titolo e ricerca, categorie in una fila di chip, griglia compatta. */
@Composable
private fun MobileSeriesLayout(
    state: SeriesUiState,
    onCategorySelected: (String) -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onSeriesClick: (Int, String) -> Unit,
) {
    // As on TV, a null selection becomes an empty string for the chip highlight and the empty
    // message.
    val selected = state.selectedCategoryId.orEmpty()
    // "Tutte" in testa, come nella colonna TV.
    val chips = listOf(SeriesUiState.ALL_CATEGORY_ID to "Tutte") + state.categories.map { it.categoryId to it.categoryName }
    // Chips are (id, label) pairs, and choosing one sends its id to onCategorySelected.
    MobileCatalog("SERIE TV", passionGreen, state.searchQuery, onSearch, "Cerca serie…", onRefresh, chips, selected, onCategorySelected) {
        // columns = 3 reaches only CatalogContent. The grid itself is adaptive: it fits as many
        // columns of at least 104 dp as the width allows. For example, at 360 dp with 10 dp gaps,
        // (360 + 10) / (104 + 10) gives 3 columns.
        SeriesContent(state, selected, columns = 3) { series ->
            LazyVerticalGrid(
                columns = GridCells.Adaptive(104.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // The same seriesId keys and one-column spans as the TV grid, using the phone
                // grid's own span type.
                items(
                    count = series.size,
                    key = MobileSeriesItemKey({ (it as Series).seriesId }, series),
                    span = MobileSeriesItemSpan({ _, _ -> GridItemSpan(1) }, series),
                    contentType = MobileSeriesContentType(MobileSeriesNullContentType, series),
                ) { index ->
                    val item = series[index]
                    // The click action is remembered per (callback, series), so each poster keeps
                    // one callback instance across recompositions.
                    val onClick = remember(onSeriesClick, item) { MobileSeriesClickAction(onSeriesClick, item) }
                    // Phone posters have no favourite toggle; only the click is wired.
                    MobileSeriesPoster(item, onClick)
                }
            }
        }
    }
}

/** Locandina compatta per telefono, con titolo sotto. */
@Composable
internal fun MobileSeriesPoster(series: Series, onClick: () -> Unit) =
    MobileCatalogPoster(series.name, series.cover, Icons.Default.PlayCircle, onClick)
