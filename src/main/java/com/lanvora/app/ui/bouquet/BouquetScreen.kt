/*
 * Shows a TV screen that lists the live categories from BouquetViewModel's state, lets the user
 * hide or show each one, and moves the selected one up or down. The screen collects the view
 * model's state and shows a spinner while loading or an error text if one is set. Otherwise it
 * shows a lazy list of rows next to a column of move buttons. Focusing a row calls select(index),
 * and the move buttons then act on that index. Clicking a row calls toggleHidden with its category
 * id. Order, selection and hidden ids all live in the view model. The composables here only read
 * that state and forward events to it.
 */
package com.lanvora.app.ui.bouquet

import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.itemsIndexed
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

import com.lanvora.app.ui.theme.backgroundDark
import com.lanvora.app.ui.theme.passionRed
import com.lanvora.app.ui.theme.surfaceDark
import com.lanvora.app.ui.theme.surfaceElevated
import com.lanvora.app.ui.theme.surfaceVariant
import com.lanvora.app.ui.theme.textSecondary

/**
 * Bouquet customizer: reorder and hide/show live categories. Each category is a
 * focusable row showing its current position and a hidden-state icon; OK on a row
 * toggles its hidden state, and the side buttons move the selected row up or down.
 */
@Composable
fun BouquetScreen(
    onBack: () -> Unit,
    model: BouquetViewModel = viewModel(),
) {
    // Each new state emitted by the view model recomposes the screen, and collection pauses while
    // the lifecycle is below STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    // System back and the "Chiudi" button both call the same onBack, so either one leaves the
    // screen in the same way.
    BackHandler(onBack = onBack)

    Column(Modifier.fillMaxSize().background(backgroundDark)) {
        Row(
            Modifier.fillMaxWidth().height(72.dp).background(surfaceDark).padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "PERSONALIZZA BOUQUET",
                color = passionRed, fontSize = 20.sp, fontWeight = FontWeight.Black,
            )
            Spacer(Modifier.weight(1f))
            Text(
                "Usa ⬆⬇ per spostare · OK per nascondere/mostrare",
                color = textSecondary, fontSize = 13.sp,
            )
            Spacer(Modifier.width(20.dp))
            Button(
                onClick = onBack,
                colors = ButtonDefaults.colors(
                    containerColor = surfaceElevated, contentColor = Color.White,
                    focusedContainerColor = passionRed, focusedContentColor = Color.White,
                ),
            ) { Text("Chiudi") }
        }
        when {
            // The branches are checked in order, so a state that is loading and also has an error
            // shows only the spinner.
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = passionRed)
            }
            // The non-null assertion on the next line relies on this condition having just checked
            // that error is set.
            state.error != null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(state.error!!, color = textSecondary, fontSize = 15.sp)
            }
            else -> Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top) {
                TvLazyColumn(
                    modifier = Modifier.weight(1f).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Keying rows by categoryId instead of position keeps each row's identity when
                    // moveUp or moveDown changes its index, so the row's composable moves with the
                    // category.
                    itemsIndexed(state.categories, key = { _, c -> c.categoryId }) { index, category ->
                        val hidden = category.categoryId in state.hiddenIds
                        // The displayed position is one-based, so index 0 shows "1". A row counts
                        // as selected only when its index equals state.selectedIndex, which the
                        // row itself sets when it gains focus.
                        CategoryRowItem(
                            position = index + 1,
                            name = category.categoryName,
                            hidden = hidden,
                            selected = index == state.selectedIndex,
                            onClick = { model.toggleHidden(category.categoryId) }, // OK → toggle hidden
                            onFocus = { model.select(index) },
                        )
                    }
                }
                // Side column with the buttons that move the selected category.
                Column(
                    Modifier.width(220.dp).padding(horizontal = 12.dp, vertical = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        "SPOSTA", color = textSecondary, fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The buttons never call select, so moving focus onto them keeps selectedIndex
                    // on the last focused row, and that row is the one moved.
                    Button(
                        onClick = { model.moveUp() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.colors(
                            containerColor = surfaceElevated, contentColor = Color.White,
                            focusedContainerColor = passionRed, focusedContentColor = Color.White,
                        ),
                    ) { Text("Sposta su") }
                    Button(
                        onClick = { model.moveDown() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.colors(
                            containerColor = surfaceElevated, contentColor = Color.White,
                            focusedContainerColor = passionRed, focusedContentColor = Color.White,
                        ),
                    ) { Text("Sposta giù") }
                }
            }
        }
    }
}

/**
 * Stateless row: it draws the one-based position, the name and a visibility icon, and reports
 * focus and clicks only through the two callbacks.
 */
@Composable
private fun CategoryRowItem(
    position: Int,
    name: String,
    hidden: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onFocus: () -> Unit,
) {
    // When unfocused, a selected row keeps a faint red tint, so the user can still see which row
    // the move buttons will act on after focus leaves the list. A focused row always uses full
    // passionRed.
    val colors = ClickableSurfaceDefaults.colors(
        containerColor = if (selected) passionRed.copy(alpha = 0.15f) else surfaceVariant,
        contentColor = Color.White,
        focusedContainerColor = passionRed, focusedContentColor = Color.White,
    )
    // The focus listener calls onFocus only when the row gains focus. Losing focus does nothing,
    // so the selection stays put until another row is focused.
    Surface(
        onClick = onClick,
        colors = colors,
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
        modifier = Modifier.fillMaxWidth().onFocusChanged { if (it.isFocused) onFocus() },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed-size box gives one- and two-digit positions the same width, so names stay
            // aligned.
            Box(Modifier.size(36.dp), contentAlignment = Alignment.Center) {
                Text(position.toString(), color = Color.White, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            // The weight makes the name take all remaining width and pushes the icon to the row's
            // end. Long names are cut to one line with an ellipsis. Hidden names are faded and
            // struck through.
            Text(
                name,
                modifier = Modifier.weight(1f),
                color = if (hidden) Color.White.copy(alpha = 0.4f) else Color.White,
                fontSize = 15.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                textDecoration = if (hidden) TextDecoration.LineThrough else null,
            )
            // The content description names the action that OK would perform, not the current
            // state: a hidden row says "Mostra", a visible one "Nascondi".
            Icon(
                imageVector = if (hidden) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                contentDescription = if (hidden) "Mostra" else "Nascondi",
                modifier = Modifier.size(22.dp),
                tint = if (hidden) textSecondary else Color.White,
            )
        }
    }
}
