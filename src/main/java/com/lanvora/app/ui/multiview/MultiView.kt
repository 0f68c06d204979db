/*
 * Runs a two-phase multiview screen, and MultiViewModel's phase decides which phase is shown. In
 * PICKING, a category column and a searchable channel list let the user build a selection and then
 * start playback. In PLAYING, a 2×2 grid shows one PlayerView per cell and marks the cell that
 * holds audio. Clicking a cell calls setActive with its index. BACK, the grid's "← Canali" button
 * and the lifecycle's ON_STOP all return to the picker through backToPicker. Leaving the screen
 * runs the disposal effect keyed on the view model.
 */
package com.lanvora.app.ui.multiview

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.PlayerView
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.ui.channels.ChannelNumber
import com.lanvora.app.ui.channels.ChannelSearchField
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceDark
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.TextSecondary

// Il file non si chiama MultiViewScreen.kt: la classe ComposableSingletons$MultiViewScreenKt
// è già l'oggetto scritto a mano con l'etichetta "← HOME".

/**
 * Multiview: prima si scelgono da 2 a 4 canali, poi griglia 2×2 di player,
 * audio solo sulla cella attiva (click su una cella per spostarlo).
 */
@Composable
fun MultiViewScreen(
    onBack: () -> Unit,
    vm: MultiViewModel = viewModel(),
) {
    // The state is collected with the lifecycle, so phase changes from the view model drive the
    // switch at the bottom of this function.
    val state by vm.state.collectAsStateWithLifecycle()

    // BACK: dalla griglia torna alla selezione, dalla selezione esce.
    BackHandler {
        // The phase is read when the back press happens, not when the handler was created, so the
        // same handler serves both phases.
        if (state.phase == MultiViewState.Phase.PLAYING) vm.backToPicker() else onBack()
    }

    // Player rilasciati quando si esce dallo schermo.
    DisposableEffect(vm) { ReleaseAllOnDispose(vm) }
    // In background i player si rilasciano e si torna alla selezione.
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on the lifecycle owner. If the owner changes, the old effect is disposed
    // and a new observer is registered on the new owner's lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) vm.backToPicker()
        }
        // The observer is added before the disposal result is returned. The returned result is
        // what runs when this effect leaves composition or its key changes.
        lifecycleOwner.lifecycle.addObserver(observer)
        RemoveObserverOnDispose(lifecycleOwner, observer)
    }

    // The phase alone selects the subtree. Switching to PICKING removes Grid and its PlayerViews
    // from composition, and their onRelease detaches each player.
    when (state.phase) {
        MultiViewState.Phase.PICKING -> Picker(state, vm, onBack)
        MultiViewState.Phase.PLAYING -> Grid(state, vm, onBack)
    }
}

@Composable
private fun Picker(state: MultiViewState, vm: MultiViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(BackgroundDark)) {
        Row(
            Modifier.fillMaxWidth().height(72.dp).background(SurfaceDark).padding(horizontal = 24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The home button uses a shared label lambda, not one built on each composition.
            Button(onClick = onBack, colors = buttonColors(), content = `ComposableSingletons$MultiViewScreenKt`.homeButtonLabel)
            Spacer(Modifier.width(16.dp))
            Text("MULTIVIEW", color = PassionRed, fontSize = 22.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(16.dp))
            // The counter shows how many ids are selected out of four, for example "3/4".
            Text("Scegli da 2 a 4 canali · ${state.selectedIds.size}/4", color = TextSecondary, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The error text and its spacer appear only while the state holds an error.
            state.error?.let {
                Text(it, color = PassionRed, fontSize = 13.sp)
                Spacer(Modifier.width(12.dp))
            }
            Button(onClick = { vm.clearSelection() }, colors = buttonColors()) { Text("Svuota") }
            Spacer(Modifier.width(8.dp))
            // The button always calls startPlaying. Whether the selection is valid is left to the
            // view model, which can report back through state.error.
            Button(onClick = { vm.startPlaying() }, colors = buttonColors()) { Text("▶ Avvia") }
        }
        Row(Modifier.fillMaxSize()) {
            // ── Categorie ──
            val categories = state.categories
            // Both row builders are created once per composition of Picker and then invoked for
            // each lazy item with the item scope and index.
            val allItem = AllChannelsCategoryItem(state, vm)
            val categoryItem = CategoryItem(categories, state, vm)
            TvLazyColumn(
                Modifier.width(240.dp).fillMaxHeight().background(SurfaceDark).padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The "all channels" row uses the fixed key MultiViewState.ALL, so no category id
                // may equal that key.
                item(key = MultiViewState.ALL) { allItem(this) }
                items(
                    count = categories.size,
                    key = CategoryItemKey({ (it as LiveCategory).categoryId }, categories),
                    contentType = CategoryContentType(CategoryNullContentType, categories),
                ) { i -> categoryItem(this, i) }
            }
            // ── Canali ──
            Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 16.dp, vertical = 12.dp)) {
                ChannelSearchField(state.searchQuery, vm::setSearch, Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                // While loading, a spinner sits above the channel list, and the list is still
                // drawn with whatever filteredChannels holds.
                if (state.isLoading) {
                    Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = PassionRed, modifier = Modifier.size(28.dp))
                    }
                }
                val channels = state.filteredChannels
                val channelItem = ChannelItem(channels, state, vm)
                // Channel keys are streamId values, so each stream may appear only once in
                // filteredChannels.
                TvLazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        count = channels.size,
                        key = ChannelItemKey({ (it as LiveStream).streamId }, channels),
                        contentType = ChannelContentType(ChannelNullContentType, channels),
                    ) { i -> channelItem(this, i) }
                }
            }
        }
    }
}

@Composable
private fun Grid(state: MultiViewState, vm: MultiViewModel, onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Color.Black)) {
        Row(
            Modifier.fillMaxWidth().background(SurfaceDark).padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Button(onClick = { vm.backToPicker() }, colors = buttonColors()) { Text("← Canali", fontSize = 10.sp) }
            Spacer(Modifier.width(8.dp))
            Button(onClick = onBack, colors = buttonColors(), content = `ComposableSingletons$MultiViewScreenKt`.homeButtonLabel)
            Spacer(Modifier.width(16.dp))
            Text("Seleziona una cella per spostare l'audio", color = TextSecondary, fontSize = 12.sp)
        }
        // While loading, the spinner replaces the whole grid, so no PlayerView exists until
        // loading ends.
        if (state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = PassionRed) }
        } else {
            // 2×2: le celle senza canale restano nere.
            for (r in 0 until 2) {
                Row(Modifier.weight(1f).fillMaxWidth()) {
                    for (c in 0 until 2) {
                        // Cells are laid out row by row. For example, r=1 and c=0 gives index 2,
                        // the bottom-left cell.
                        val i = r * 2 + c
                        Box(Modifier.weight(1f).fillMaxHeight()) {
                            // With fewer than four cells, getOrNull leaves the remaining boxes
                            // empty. For example, 3 cells leave index 3 blank.
                            state.cells.getOrNull(i)?.let { cell ->
                                GridCell(cell, isActive = i == state.activeCell) { vm.setActive(i) }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Riga canale del selettore; il badge indica lo slot occupato. */
@Composable
internal fun PickerChannelRow(
    name: String,
    num: Int?,
    selected: Boolean,
    badge: String?,
    onClick: () -> Unit,
) {
    // A selected row gets a 20% red tint, and focus switches it to solid red regardless of
    // selection.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) PassionRed.copy(alpha = 0.2f) else SurfaceDark,
            contentColor = Color.White,
            focusedContainerColor = PassionRed,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            ChannelNumber(num)
            Spacer(Modifier.width(10.dp))
            Text(name, modifier = Modifier.weight(1f), fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The badge text is drawn only when one is given.
            if (badge != null) Text(badge, color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** Una cella della griglia: video, nome del canale e stato audio. */
@Composable
private fun GridCell(cell: MultiViewCell, isActive: Boolean, onClick: () -> Unit) {
    // Focus keeps scale 1, so a cell never grows over its neighbours. The active cell has a red
    // border, and a focused cell shows a white one.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxSize().padding(2.dp),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(4.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.Black, contentColor = Color.White,
            focusedContainerColor = Color.Black, focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
        border = ClickableSurfaceDefaults.border(
            border = if (isActive) Border(BorderStroke(3.dp, PassionRed), shape = RoundedCornerShape(4.dp)) else null,
            focusedBorder = Border(BorderStroke(3.dp, Color.White), shape = RoundedCornerShape(4.dp)),
        ),
    ) {
        // The factory builds one controller-less PlayerView per cell. The update step assigns the
        // cell's player only when the instance differs, so recompositions do not re-attach the
        // same player. onRelease clears the player so the removed view lets go of it.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false } },
            modifier = Modifier.fillMaxSize(),
            update = { if (it.player !== cell.player) it.player = cell.player },
            onRelease = { it.player = null },
        )
        Row(
            Modifier.align(Alignment.TopStart).padding(8.dp).clip(RoundedCornerShape(6.dp))
                .background(Color.Black.copy(alpha = 0.6f)).padding(horizontal = 8.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The speaker icon reflects isActive, the same flag that draws the red border.
            Text(if (isActive) "🔊" else "🔇", fontSize = 12.sp)
            Spacer(Modifier.width(6.dp))
            Text(cell.channelName, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        }
    }
}

/**
 * One colour set is shared by every button in both phases: elevated surface at rest and red when
 * focused.
 */
@Composable
private fun buttonColors() = ButtonDefaults.colors(
    containerColor = SurfaceElevated, contentColor = Color.White,
    focusedContainerColor = PassionRed, focusedContentColor = Color.White,
)
