/*
 * Shows the movie catalog held by MoviesViewModel and sends every user action back to it. The
 * state is collected once at the top and passed down. Category selection, search, refresh and
 * favorite toggles call the view model, and the new state it emits recomposes the screen.
 * CatalogFrame receives both the TV pieces (category sidebar plus a grid that takes a column
 * count) and a complete phone layout, and decides itself which one to show. MoviesContent is
 * shared by both paths and handles loading, error and empty states before the grid is drawn.
 */
package com.lanvora.app.ui.movies

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.list.TvLazyColumn
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream
import com.lanvora.app.ui.common.CatalogCategoryRow
import com.lanvora.app.ui.common.CatalogContent
import com.lanvora.app.ui.common.CatalogFrame
import com.lanvora.app.ui.common.CatalogPoster
import com.lanvora.app.ui.common.MobileCatalog
import com.lanvora.app.ui.common.MobileCatalogPoster
import com.lanvora.app.ui.theme.passionRed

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
    // Collection follows the lifecycle and stops while the screen is below STARTED. Each read
    // through the delegate gets the latest state and triggers recomposition when it changes.
    val state by vm.state.collectAsStateWithLifecycle()
    // Every back press that reaches this screen is turned into onBack. No back event passes
    // through to handlers registered earlier.
    BackHandler { onBack() }

    // A null selection becomes a non-null String so it can be passed to the sidebar and
    // MoviesContent, which both take String.
    val selected = state.selectedCategoryId.orEmpty()
    // The count is the size of the list currently shown, so it follows the active category and
    // search filter.
    CatalogFrame(
        title = "FILM",
        count = state.movies.size,
        accent = passionRed,
        query = state.searchQuery,
        onSearch = vm::setSearch,
        placeholder = "Cerca film…",
        onRefresh = vm::refresh,
        hint = "OK per aprire · tieni premuto OK per aggiungere o togliere dai preferiti",
        sidebar = { modifier -> CategoriesSidebar(state.categories, selected, vm::selectCategory, modifier) },
        mobile = {
            MobileMoviesLayout(
                state = state,
                onCategorySelected = vm::selectCategory,
                onSearch = vm::setSearch,
                onRefresh = vm::refresh,
                onMovieClick = onVodClick,
            )
        },
    ) { columns ->
        MoviesContent(state, selected, columns = columns) { movies ->
            MoviesGrid(movies, state.favorites, columns, vm::toggleFavorite, onVodClick)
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
) = CatalogContent(
    isLoading = state.isLoading,
    error = state.error,
    isEmpty = state.movies.isEmpty(),
    columns = columns,
    emptyIcon = Icons.Default.Movie,
    emptyText = when {
        // Search takes precedence over the favorites message. For example, the query "  dune "
        // with favorites selected shows Nessun film per "dune" because the query is trimmed. A
        // query of only spaces falls through to the next cases.
        state.searchQuery.isNotBlank() -> "Nessun film per \"${state.searchQuery.trim()}\""
        selectedCategoryId == MoviesUiState.FAVORITES_CATEGORY_ID -> "Nessun film nei preferiti"
        else -> "Nessun film in questa categoria"
    },
) { grid(state.movies) }

/** Colonna delle categorie: "Tutti" in cima, poi preferiti, recenti e le categorie del pannello. */
@Composable
private fun CategoriesSidebar(
    categories: List<VodCategory>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The fixed "Tutti" item always comes first, and the panel's categories follow in list order.
    TvLazyColumn(
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 18.dp, horizontal = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        item {
            // The lambda is remembered against the callback, so CategoryRow receives the same
            // instance on every recomposition until the callback itself changes.
            val onAll = remember(onCategorySelected) { { onCategorySelected(MoviesUiState.ALL_CATEGORY_ID) } }
            CategoryRow("Tutti", selectedCategoryId == MoviesUiState.ALL_CATEGORY_ID, onAll)
        }
        // Keys come from categoryId, so ids must be unique within the list, because lazy lists
        // reject duplicate keys. Stable keys also keep focus and scroll position tied to a
        // category when the list is reloaded.
        items(
            count = categories.size,
            key = CategoriesSidebarItemsKey({ (it as VodCategory).categoryId }, categories),
            contentType = CategoriesSidebarItemsContentType(CategoriesSidebarItemsNullContentType, categories),
        ) { index ->
            val cat = categories[index]
            // The click lambda is rebuilt only when the callback or this category changes.
            val onClick = remember(onCategorySelected, cat) { CategoriesSidebarCategoryClick(onCategorySelected, cat) }
            // A row is highlighted when its id equals the selection, so with unique ids at most
            // one category row is red.
            CategoryRow(cat.categoryName, selectedCategoryId == cat.categoryId, onClick)
        }
    }
}

/** Riga della colonna categorie: rossa se scelta, chiara a fuoco. */
@Composable
internal fun CategoryRow(name: String, isSelected: Boolean, onClick: () -> Unit) =
    CatalogCategoryRow(name, isSelected, passionRed, onClick)

/** Griglia TV: le colonne seguono la densità scelta nelle impostazioni. */
@Composable
private fun MoviesGrid(
    movies: List<VodStream>,
    favorites: Set<Int>,
    columns: Int,
    onToggleFavorite: (Int) -> Unit,
    onMovieClick: (Int, String, String) -> Unit,
) {
    // The per-item content is remembered against all four inputs. A favorites change rebuilds it
    // so the posters' favorite marks update.
    val content = remember(movies, favorites, onToggleFavorite, onMovieClick) {
        ItemContentLambda(movies, favorites, onToggleFavorite, onMovieClick)
    }
    // The column count comes from CatalogFrame. For example, 5 columns and 12 movies gives three
    // rows of 5, 5 and 2.
    LazyVerticalGrid(
        columns = GridCells.Fixed(columns),
        contentPadding = PaddingValues(6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier.fillMaxSize(),
    ) {
        // Every poster spans exactly one cell. Keys use streamId, so duplicate stream ids in one
        // list are not allowed.
        items(
            count = movies.size,
            key = MoviesGridItemsKey({ (it as VodStream).streamId }, movies),
            span = ItemSpanLambda({ _, _ -> TvGridItemSpan(1) }, movies),
            contentType = ContentTypeLambda(MoviesGridItemsNullContentType, movies),
        ) { index -> content(this, index) }
    }
}

/** Locandina TV: OK apre il film, OK tenuto premuto alterna il preferito. */
@Composable
internal fun MoviePoster(
    movie: VodStream,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    onMovieClick: () -> Unit,
) = CatalogPoster(movie.name, movie.streamIcon, Icons.Default.Movie, passionRed, isFavorite, "Preferito", onToggleFavorite, onMovieClick)

/** Telefono: titolo e ricerca, categorie in una fila di chip, griglia compatta. */
@Composable
private fun MobileMoviesLayout(
    state: MoviesUiState,
    onCategorySelected: (String) -> Unit,
    onSearch: (String) -> Unit,
    onRefresh: () -> Unit,
    onMovieClick: (Int, String, String) -> Unit,
) {
    // This is the same null-to-String step as on the TV path, so both layouts compare against the
    // same selection value.
    val selected = state.selectedCategoryId.orEmpty()
    // "Tutti" in testa, come nella colonna TV.
    val chips = listOf(MoviesUiState.ALL_CATEGORY_ID to "Tutti") + state.categories.map { it.categoryId to it.categoryName }
    // The chip list is the "Tutti" pair followed by one id/name pair per category. For example,
    // two categories give three chips.
    MobileCatalog("FILM", passionRed, state.searchQuery, onSearch, "Cerca film…", onRefresh, chips, selected, onCategorySelected) {
        // The value 3 only reaches CatalogContent. The grid below sizes its columns adaptively, so
        // a 360dp-wide area gives (360+10)/(104+10), which is 3 columns.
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
                    contentType = MobileMoviesLayoutItemsContentType(MobileMoviesLayoutItemsNullContentType, movies),
                ) { index ->
                    val stream = movies[index]
                    // The click lambda is remembered per stream and callback, so MobileMoviePoster
                    // gets a stable instance while neither changes.
                    val onClick = remember(stream, onMovieClick) { MobileMoviesLayoutMovieClick(stream, onMovieClick) }
                    MobileMoviePoster(stream, onClick)
                }
            }
        }
    }
}

/** Locandina compatta per telefono, con titolo sotto. */
@Composable
internal fun MobileMoviePoster(stream: VodStream, onClick: () -> Unit) =
    MobileCatalogPoster(stream.name, stream.streamIcon, Icons.Default.Movie, onClick)
