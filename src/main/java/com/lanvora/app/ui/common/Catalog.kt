package com.lanvora.app.ui.common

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
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.surfaceElevated
import com.lanvora.app.ui.theme.textSecondary

// Pieces the film and series catalogues share; each passes its accent colour, texts and icon.

/**
 * Categorie a sinistra, titolo, ricerca e griglia su TV; [mobile] su telefono in verticale.
 * [content] riceve le colonne della griglia TV dalle impostazioni (densità 3..6).
 */
@Composable
internal fun CatalogFrame(
    title: String,
    count: Int,
    accent: Color,
    query: String,
    onSearch: (String) -> Unit,
    placeholder: String,
    onRefresh: () -> Unit,
    hint: String,
    sidebar: @Composable (Modifier) -> Unit,
    mobile: @Composable () -> Unit,
    content: @Composable (columns: Int) -> Unit,
) {
    // Stesso criterio della scheda film: telefono in verticale → layout compatto.
    val context = LocalContext.current
    val columns by remember { UserPrefs.get(context).gridDensityFlow }.collectAsStateWithLifecycle(initialValue = 5)
    val mobileLayout = isPhoneLayout()

    if (mobileLayout) {
        mobile()
    } else Row(modifier = Modifier.fillMaxSize().background(backgroundDark)) {
        sidebar(Modifier.width(230.dp).fillMaxHeight().background(surfaceDark))
        Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 24.dp, vertical = 18.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.width(4.dp).height(20.dp).clip(RoundedCornerShape(2.dp)).background(accent))
                Spacer(Modifier.width(10.dp))
                Text(title, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
                Spacer(Modifier.width(10.dp))
                Text("$count", color = textSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(16.dp))
                SearchField(query, onSearch, Modifier.weight(1f), placeholder)
                Spacer(Modifier.width(10.dp))
                RefreshButton(onRefresh)
            }
            Spacer(Modifier.height(6.dp))
            Text(hint, color = textSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(12.dp))
            content(columns)
        }
    }
}

/** Caricamento, errore, lista vuota (icona e [emptyText]) o la griglia data. */
@Composable
internal fun CatalogContent(
    isLoading: Boolean,
    error: String?,
    isEmpty: Boolean,
    columns: Int,
    emptyIcon: ImageVector,
    emptyText: String,
    grid: @Composable () -> Unit,
) {
    when {
        isLoading -> LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            userScrollEnabled = false,
            modifier = Modifier.fillMaxSize(),
        ) {
            items(columns * 2) { PosterSkeleton() }
        }
        error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(error, color = passionRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
        isEmpty -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(emptyIcon, null, Modifier.size(52.dp), tint = textSecondary)
                Spacer(Modifier.height(14.dp))
                Text(emptyText, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        else -> grid()
    }
}

/** Riga della colonna categorie: nel colore dell'accento se scelta, chiara a fuoco. */
@Composable
internal fun CatalogCategoryRow(name: String, isSelected: Boolean, accent: Color, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val focused by src.collectIsFocusedAsState()
    val hovered by src.collectIsHoveredAsState()
    val active = focused || hovered
    val bg = when {
        active -> Color.White
        isSelected -> accent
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

/** Locandina TV: OK apre, OK tenuto premuto alterna il preferito ([favoriteLabel] sulla stella). */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun CatalogPoster(
    name: String,
    imageUrl: String?,
    placeholder: ImageVector,
    accent: Color,
    isFavorite: Boolean,
    favoriteLabel: String,
    onToggleFavorite: () -> Unit,
    onClick: () -> Unit,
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
                indication = ripple(bounded = true, color = accent),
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
                .border(if (active) 2.dp else 0.dp, if (active) accent else Color.Transparent, RoundedCornerShape(8.dp)),
        ) {
            CatalogImage(imageUrl, placeholder)
            if (isFavorite) {
                Box(
                    Modifier.align(Alignment.TopEnd).padding(5.dp).size(22.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Default.Star, contentDescription = favoriteLabel, Modifier.size(14.dp), tint = Color(0xFFFBBF24))
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            name,
            color = if (active) Color.White else Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp, fontWeight = FontWeight.SemiBold, lineHeight = 14.sp,
            maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Locandina dal pannello, o icona segnaposto se manca un URL http. */
@Composable
private fun CatalogImage(imageUrl: String?, placeholder: ImageVector) {
    val poster = imageUrl?.takeIf { it.startsWith("http") }
    if (poster != null) {
        AsyncImage(model = poster, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    } else {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Icon(placeholder, null, Modifier.size(40.dp), tint = textSecondary)
        }
    }
}

/** Telefono: titolo e ricerca, categorie ([chips]: id e nome) in una fila, poi [content]. */
@Composable
internal fun MobileCatalog(
    title: String,
    accent: Color,
    query: String,
    onSearch: (String) -> Unit,
    placeholder: String,
    onRefresh: () -> Unit,
    chips: List<Pair<String, String>>,
    selectedCategoryId: String,
    onCategorySelected: (String) -> Unit,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxSize().background(backgroundDark).padding(horizontal = 14.dp, vertical = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black, letterSpacing = 1.2.sp)
            Spacer(Modifier.width(12.dp))
            SearchField(query, onSearch, Modifier.weight(1f), placeholder)
            Spacer(Modifier.width(8.dp))
            RefreshButton(onRefresh)
        }
        Spacer(Modifier.height(10.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(chips.size, key = { chips[it].first }) { i ->
                val (id, name) = chips[i]
                val active = id == selectedCategoryId
                Box(
                    Modifier.clip(RoundedCornerShape(14.dp))
                        .background(if (active) accent else surfaceDark)
                        .clickable { onCategorySelected(id) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                ) {
                    Text(name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                }
            }
        }
        Spacer(Modifier.height(12.dp))
        content()
    }
}

/** Locandina compatta per telefono, con titolo sotto. */
@Composable
internal fun MobileCatalogPoster(name: String, imageUrl: String?, placeholder: ImageVector, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)).background(surfaceElevated),
        ) {
            CatalogImage(imageUrl, placeholder)
            Box(
                Modifier.fillMaxWidth().height(30.dp).align(Alignment.BottomCenter)
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))),
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            name, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
            lineHeight = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Campo di ricerca nel titolo; filtra la categoria scelta a ogni tasto. */
@Composable
internal fun SearchField(
    query: String,
    onSearch: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String,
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
