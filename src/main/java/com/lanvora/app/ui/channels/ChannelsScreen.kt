/*
 * Draws the live TV browser from ChannelsViewModel state. It shows a category list and the channel
 * list with each channel's current programme. On TV a preview pane also plays the focused channel
 * through SharedLivePlayer and lists its schedule. ChannelsScreen chooses between a phone layout
 * (categories in a row, no preview) and a three-column TV layout. It passes the view model's
 * methods down as callbacks, so rows only report clicks, focus and favourite toggles. A 30-second
 * clock, a lifecycle observer and three FocusRequesters keep progress bars, the focused row and
 * the preview in step with the state. The parental PIN dialog opens over either layout.
 */
package com.lanvora.app.ui.channels

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.TvLazyListScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.foundation.lazy.list.rememberTvLazyListState
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.player.SharedLivePlayer
import com.lanvora.app.ui.common.isPhoneLayout
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceDark
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary
import com.lanvora.app.ui.theme.TextTertiary
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Live TV: categorie a sinistra, canali con il programma in onda al centro,
 * anteprima live + prossimi programmi del canale col focus a destra.
 * Su telefono in verticale: categorie in riga e lista compatta, senza anteprima.
 */
@Composable
fun ChannelsScreen(
    onPlay: (Int, String) -> Unit,
    onBack: () -> Unit,
    vm: ChannelsViewModel = viewModel(),
) {
    // Collection pauses while the screen is below STARTED, so state updates stop arriving in the
    // background.
    val state by vm.state.collectAsStateWithLifecycle()
    // Back always goes to onBack while this screen is composed, in place of the default back
    // handling.
    BackHandler { onBack() }

    // Orologio in secondi (EPG corrente, avanzamento, ora in alto), aggiornato ogni 30 s.
    val nowTs = remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // The loop lives as long as the screen is composed; the first value is set when the state is
    // created, so rows have a time before the first 30 s tick.
    LaunchedEffect(Unit) { while (true) { delay(30_000); nowTs.value = System.currentTimeMillis() / 1000 } }

    // Example for uiScale below: a 1280 dp wide screen gives 1.33, clamped to 1.1; a 600 dp screen
    // gives 0.625, clamped to 0.7.
    val configuration = LocalConfiguration.current
    // Chooses which whole layout is drawn below; the initial-focus effect also skips its work on
    // phones.
    val mobileLayout = isPhoneLayout()
    // Scala rispetto a uno schermo di riferimento 960 dp.
    val uiScale = (configuration.screenWidthDp / 960f).coerceIn(0.7f, 1.1f)

    // Passed to the Favourites entry of the category list in both layouts.
    val firstCategoryFocus = remember { FocusRequester() }
    // Both requesters go to the TV row factory; the restore effect picks firstItemFocus for index
    // 0 and activeRowFocus for any other index.
    val firstItemFocus = remember { FocusRequester() }
    val activeRowFocus = remember { FocusRequester() }
    // Hoisted so the restore effect can scroll the TV channel list before asking for focus.
    val channelListState = rememberTvLazyListState()
    // Counts resumes that asked for a focus restore; 0 means none yet, and each increment
    // relaunches the effect keyed on it.
    var focusRestoreTick by remember { mutableIntStateOf(0) }

    // Al ritorno (es. dal player) il focus torna sul canale in onda.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        // The tick is raised only when vm.syncFocusToLivePlayer() returns true on resume; on
        // false, focus is left where it is.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && vm.syncFocusToLivePlayer()) focusRestoreTick++
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    // Reads the current state, so the index is looked up in the channel list as it is when the
    // tick changes.
    LaunchedEffect(focusRestoreTick) {
        // Skips the first launch, before any resume has asked for a restore.
        if (focusRestoreTick == 0) return@LaunchedEffect
        val index = state.channels.indexOfFirst { it.streamId == state.focusedChannelId }
        // The focused channel may be missing from the current list, for example after a search;
        // then nothing is scrolled or focused.
        if (index < 0) return@LaunchedEffect
        // Scrolling first brings the row into composition, so its requester can be attached;
        // runCatching absorbs the exception requestFocus throws if it still is not.
        channelListState.scrollToItem(index)
        // La prima riga tiene firstItemFocus, le altre activeRowFocus.
        runCatching { (if (index == 0) firstItemFocus else activeRowFocus).requestFocus() }
    }
    // Focus iniziale (TV): primo canale, o la sidebar se la categoria è vuota.
    LaunchedEffect(state.selectedCategoryId, state.isLoading) {
        // Phones get no initial focus, and while loading there are no rows yet; the effect runs
        // again when isLoading turns false or the category changes.
        if (mobileLayout || state.isLoading) return@LaunchedEffect
        // requestFocus throws when its requester is not attached to a node, so a failed request is
        // dropped instead of crashing.
        runCatching {
            if (state.channels.isNotEmpty()) firstItemFocus.requestFocus() else firstCategoryFocus.requestFocus()
        }
    }

    // A null selection becomes an empty string, so the category items compare against a non-null
    // id.
    val selectedId = state.selectedCategoryId.orEmpty()

    if (mobileLayout) {
        // Phone layout: header, horizontal category row, status line and a plain LazyColumn of
        // channel rows, with no preview and no focus requesters on the rows.
        Column(Modifier.fillMaxSize().background(BackgroundDark).padding(12.dp)) {
            ChannelsHeader(state.searchQuery, vm::setSearch, vm::refresh, nowTs.value)
            Spacer(Modifier.height(10.dp))
            TvLazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The phone row and the TV sidebar build the same entries through categoryItems,
                // so both hand firstCategoryFocus to Favourites.
                categoryItems(state.categories, selectedId, vm::selectCategory, firstCategoryFocus)
            }
            Spacer(Modifier.height(10.dp))
            ChannelsStatus(state)
            val channels = state.channels
            val mobileItem = MobileChannelsItem(channels, state, onPlay)
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Rows are keyed by streamId so they keep their state when the list changes;
                // lazy-list keys must be unique, so one list cannot hold the same streamId twice.
                items(
                    count = channels.size,
                    key = MobileChannelsKeyFn({ it.streamId }, channels),
                    contentType = MobileChannelsContentTypeFn(MobileChannelsNullContentType, channels),
                ) { i -> mobileItem(this, i) }
            }
        }
    } else {
        // TV layout: sidebar, channel list and preview, with fixed widths scaled by uiScale. At
        // 1.1 the sidebar is 264 dp and the preview 418 dp; at 0.7 they are 168 dp and 266 dp. The
        // channel list takes what is left.
        Row(Modifier.fillMaxSize().background(BackgroundDark)) {
            // ── Sidebar categorie ──
            Column(Modifier.width((240 * uiScale).dp).fillMaxHeight().background(SurfaceDark).padding(12.dp)) {
                Text("LIVE TV", color = PassionRed, fontSize = 20.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(12.dp))
                TvLazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    categoryItems(state.categories, selectedId, vm::selectCategory, firstCategoryFocus)
                }
            }
            // ── Canali ──
            Column(Modifier.weight(1f).fillMaxHeight().padding(horizontal = 16.dp, vertical = 12.dp)) {
                ChannelsHeader(state.searchQuery, vm::setSearch, vm::refresh, nowTs.value)
                Spacer(Modifier.height(10.dp))
                ChannelsStatus(state)
                val channels = state.channels
                // Focusing a row calls vm.setFocusedChannel, whose focusedChannelId and URL feed
                // RightPreview. nowTs is passed as the State object, not its current value.
                val compactItem = CompactChannelsItem(
                    items = channels,
                    channels = channels,
                    focusedId = state.focusedChannelId,
                    focusRestoreTick = focusRestoreTick,
                    firstItemFocus = firstItemFocus,
                    activeRowFocus = activeRowFocus,
                    favorites = state.favorites,
                    epgByChannel = state.epgByChannel,
                    uiScale = uiScale,
                    onChannelClick = onPlay,
                    onChannelFocus = { vm.setFocusedChannel(it.streamId) },
                    onToggleFav = { vm.toggleFavorite(it.streamId) },
                    nowTs = nowTs,
                )
                // Uses the hoisted channelListState, so scrollToItem in the restore effect moves
                // this list; keys cast each item to LiveStream and must be unique streamIds.
                TvLazyColumn(Modifier.weight(1f), state = channelListState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    items(
                        count = channels.size,
                        key = CompactItemKey({ (it as LiveStream).streamId }, channels),
                        contentType = CompactItemContentType(CompactItemsNullType, channels),
                    ) { i -> compactItem(this, i) }
                }
            }
            // ── Anteprima ──
            RightPreview(
                streamId = state.focusedChannelId,
                url = state.focusedChannelUrl,
                name = state.channels.firstOrNull { it.streamId == state.focusedChannelId }?.name,
                epg = state.focusedChannelEpg,
                now = nowTs.value,
                modifier = Modifier.width((380 * uiScale).dp),
            )
        }
    }

    // Drawn after both layouts so it sits on top. It stays while requiresParentalPin is true, so
    // it closes only when the view model clears that flag.
    if (state.requiresParentalPin) {
        ParentalPinDialog(
            error = state.error,
            onSubmit = vm::submitParentalPin,
            onCancel = vm::cancelParentalPin,
        )
    }
}

/** Preferiti, Tutti, poi le categorie del bouquet. */
private fun TvLazyListScope.categoryItems(
    categories: List<LiveCategory>,
    selectedId: String,
    onSelect: (String) -> Unit,
    firstCategoryFocus: FocusRequester,
) {
    // Favourites and All are fixed items keyed by the ChannelsUiState ids and placed before the
    // panel's categories. Only Favourites receives firstCategoryFocus.
    val favorites = FavoritesCategoryItem(selectedId, onSelect, firstCategoryFocus)
    item(key = ChannelsUiState.FAVORITES_CATEGORY_ID) { favorites(this) }
    val all = AllCategoriesItem(selectedId, onSelect)
    item(key = ChannelsUiState.ALL_CATEGORY_ID) { all(this) }
    val content = CategoryItemContent(categories, selectedId, onSelect)
    // Panel categories are keyed by categoryId; these keys must stay distinct from each other and
    // from the two fixed ids.
    items(
        count = categories.size,
        key = CategoryItemKey({ (it as LiveCategory).categoryId }, categories),
        contentType = CategoryItemContentType(CategoryItemsNullType, categories),
    ) { i -> content(this, i) }
}

@Composable
private fun ChannelsHeader(query: String, onSearch: (String) -> Unit, onRefresh: () -> Unit, now: Long) {
    // The search field takes the width left over by the refresh button and the clock.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        ChannelSearchField(query, onSearch, Modifier.weight(1f))
        Spacer(Modifier.width(10.dp))
        Button(
            onClick = onRefresh,
            colors = ButtonDefaults.colors(
                containerColor = SurfaceElevated, contentColor = Color.White,
                focusedContainerColor = PassionRed, focusedContentColor = Color.White,
            ),
        ) { Text("↻ Aggiorna", fontSize = 13.sp) }
        Spacer(Modifier.width(12.dp))
        // now is in Unix seconds, shown as HH:mm.
        Text(formatTime(now), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
    }
}

/** Campo "Cerca canale…" sopra la lista canali. */
@Composable
internal fun ChannelSearchField(query: String, onSearch: (String) -> Unit, modifier: Modifier) {
    // A controlled field: each edit goes straight to onSearch, and the text shown is whatever
    // query comes back in.
    Row(
        modifier.clip(RoundedCornerShape(10.dp)).background(SurfaceElevated)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("🔍", color = PassionRed, fontSize = 16.sp)
        Spacer(Modifier.width(10.dp))
        BasicTextField(
            value = query,
            onValueChange = onSearch,
            textStyle = TextStyle(color = Color.White, fontSize = 15.sp),
            cursorBrush = SolidColor(PassionRed),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the inner field only while query is empty, so
                    // it disappears with the first typed character.
                    if (query.isEmpty()) Text("Cerca canale…", color = TextTertiary, fontSize = 15.sp)
                    inner()
                }
            },
        )
    }
}

/** Caricamento, errore o lista vuota sopra la lista canali. */
@Composable
private fun ChannelsStatus(state: ChannelsUiState) {
    // Checked in order: loading wins over an error, and the empty message shows only when neither
    // applies. Otherwise nothing is drawn.
    when {
        state.isLoading -> Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = PassionRed, modifier = Modifier.size(28.dp))
        }
        // L'errore del PIN è mostrato nel dialog.
        state.error != null && !state.requiresParentalPin ->
            Text(state.error, color = PassionRed, fontSize = 14.sp, modifier = Modifier.padding(8.dp))
        // Also shown when a PIN is required with an error set and no channels, since the error
        // branch is skipped then.
        state.channels.isEmpty() ->
            Text("Nessun canale", color = TextSecondary, fontSize = 14.sp, modifier = Modifier.padding(8.dp))
    }
}

/** Riga categoria (sidebar canali e selettore multiview). */
@Composable
internal fun CategoryRow(
    label: String,
    isSelected: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The requester is attached only when one is given. Selected rows get a light tint and bold
    // text; focus replaces that with the solid accent.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(8.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isSelected) PassionRed.copy(alpha = 0.2f) else Color.Transparent,
            contentColor = if (isSelected) Color.White else TextSecondary,
            focusedContainerColor = PassionRed,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.03f),
    ) {
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontSize = 14.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Riga canale (TV): numero, nome, preferito, programma in onda con orari e avanzamento.
 * Tenere premuto 2 s aggiunge/toglie il preferito; il click dopo la pressione lunga è ignorato.
 */
@Composable
internal fun CompactChannelRow(
    stream: LiveStream,
    isFav: Boolean,
    isFocused: Boolean,
    program: EpgProgram?,
    now: Long,
    externalFocus: FocusRequester?,
    uiScale: Float,
    onClick: () -> Unit,
    onFocused: () -> Unit,
    onToggleFav: () -> Unit,
) {
    // The context is only handed to the long-press helper.
    val ctx = LocalContext.current
    // Shared with the Surface below so the effect sees the same presses the Surface handles.
    val interaction = remember { MutableInteractionSource() }
    // Passed to toggleFavoriteAfterDelay. onClick reads and resets it to swallow the click that
    // ends a long press.
    val longPressFired = remember { mutableStateOf(false) }
    // rememberUpdatedState lets the long-lived collector use the latest isFav and toggle callback
    // without restarting when they change.
    val currentIsFav by rememberUpdatedState(isFav)
    val currentToggle by rememberUpdatedState(onToggleFav)
    // Keyed on the remembered interaction source, so the collector lives as long as the row.
    LaunchedEffect(interaction) {
        // Holds the pending long-press timer for the current press.
        var job: Job? = null
        interaction.interactions.collect { i ->
            when (i) {
                is PressInteraction.Press -> {
                    // A new press cancels any timer left from an earlier press before starting its
                    // own.
                    job?.cancel()
                    // Launched in this effect's scope, so the timer is also cancelled when the row
                    // leaves composition; Release and Cancel cancel it before it fires.
                    job = launch { toggleFavoriteAfterDelay(currentToggle, ctx, currentIsFav, stream, longPressFired) }
                }
                is PressInteraction.Release, is PressInteraction.Cancel -> job?.cancel()
            }
        }
    }
    // If the long press already fired, this click is swallowed and the flag reset; otherwise
    // onClick runs. Every gain of focus calls onFocused.
    Surface(
        onClick = { if (longPressFired.value) longPressFired.value = false else onClick() },
        modifier = Modifier.fillMaxWidth()
            .then(if (externalFocus != null) Modifier.focusRequester(externalFocus) else Modifier)
            .onFocusChanged { if (it.isFocused) onFocused() },
        interactionSource = interaction,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (isFocused) PassionRed.copy(alpha = 0.15f) else SurfaceDark,
            contentColor = Color.White,
            focusedContainerColor = PassionRed,
            focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = (12 * uiScale).dp, vertical = (8 * uiScale).dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Sizes multiply by uiScale; at 0.7 the 36 dp badge becomes 25.2 dp and the 12 sp
            // number 8.4 sp.
            Box(
                Modifier.size((36 * uiScale).dp).clip(RoundedCornerShape(50)).background(SurfaceVariant),
                contentAlignment = Alignment.Center,
            ) { Text(stream.num?.toString() ?: "—", color = Color.White, fontSize = (12 * uiScale).sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.width((12 * uiScale).dp))
            // weight(1f) gives the text column the width left after the badge and spacer.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // With fill = false the name takes only its own width, so the star sits right
                    // after it, while long names still ellipsize.
                    Text(
                        stream.name, modifier = Modifier.weight(1f, fill = false),
                        fontSize = (15 * uiScale).sp, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    if (isFav) Text(" ⭐", fontSize = (12 * uiScale).sp)
                }
                // Without a current programme the row shows only the number and name.
                if (program != null) {
                    Text(
                        "${formatTime(program.startTime)}-${formatTime(program.endTime)} · ${program.title}",
                        color = Color.White.copy(alpha = 0.75f), fontSize = (12 * uiScale).sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The bar is computed from now, so it moves only when the caller passes a
                    // newer now.
                    LinearProgressIndicator(
                        progress = { program.progress(now) },
                        modifier = Modifier.fillMaxWidth().height(3.dp),
                        color = Color.White,
                        trackColor = SurfaceVariant,
                    )
                }
            }
        }
    }
}

/** Riga canale (telefono): nome, preferito, programma in onda. */
@Composable
internal fun MobileChannelRow(
    stream: LiveStream,
    isFav: Boolean,
    program: EpgProgram?,
    onClick: () -> Unit,
) {
    // focusedScale 1f turns off the focus zoom used by the TV rows.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = SurfaceDark, contentColor = Color.White,
            focusedContainerColor = PassionRed, focusedContentColor = Color.White,
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1f),
    ) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The same badge as the TV row, but at a fixed 32 dp.
            ChannelNumber(stream.num)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                // On phones the star goes before the name; TV rows put it after.
                Text(
                    if (isFav) "⭐ ${stream.name}" else stream.name,
                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                if (program != null) {
                    Text(
                        "${formatTime(program.startTime)}-${formatTime(program.endTime)} · ${program.title}",
                        color = TextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** Anteprima live del canale col focus (SharedLivePlayer) e i suoi prossimi programmi. */
@Composable
internal fun RightPreview(
    streamId: Int?,
    url: String?,
    name: String?,
    epg: List<EpgProgram>,
    now: Long,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    // Il player condiviso resta vivo finché c'è almeno un consumer.
    DisposableEffect(Unit) {
        // Runs once when the preview enters composition; the returned disposable runs when it
        // leaves.
        SharedLivePlayer.addConsumer()
        RightPreviewPlayerDisposable()
    }
    // In background l'anteprima si ferma, salvo il player a schermo intero.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_STOP pauses the shared player unless fullscreenActive, so moving to the
                // fullscreen player keeps playback going. The safe call skips everything when
                // peek() returns null.
                Lifecycle.Event.ON_STOP -> if (!SharedLivePlayer.fullscreenActive) SharedLivePlayer.peek()?.pause()
                // Resumes whatever player peek() returns, with no fullscreen check.
                Lifecycle.Event.ON_START -> SharedLivePlayer.peek()?.play()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        RightPreviewLifecycleDisposable(lifecycleOwner, observer)
    }
    // Keeps the acquired player and the last tick pushed into the PlayerView across
    // recompositions.
    val attach = remember { PreviewAttachState() }
    // Counts acquires; a mismatch with attach.tick tells the AndroidView update to reattach.
    var tick by remember { mutableIntStateOf(0) }
    // Relaunched when the focused channel or its URL changes; if either is null, the previously
    // attached player stays in the view.
    LaunchedEffect(streamId, url) {
        if (streamId == null || url == null) return@LaunchedEffect
        // The result replaces the stored player before tick++ triggers the view update.
        attach.player = SharedLivePlayer.acquire(ctx, streamId, url)
        tick++
    }

    Column(modifier.fillMaxHeight().background(SurfaceDark).padding(16.dp)) {
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).background(Color.Black),
            contentAlignment = Alignment.Center,
        ) {
            // useController = false: the preview shows video only, with no on-screen controls.
            AndroidView(
                factory = { PlayerView(it).apply { useController = false } },
                modifier = Modifier.fillMaxSize(),
                // Riaggancia la vista solo dopo un nuovo acquire.
                update = { view ->
                    if (attach.tick != tick) {
                        attach.tick = tick
                        // The cast gives null, which clears the view, when the stored value is not
                        // a Media3 Player.
                        view.player = attach.player as? Player
                    }
                },
                onRelease = { it.player = null },
            )
            // The placeholder sits over the black 16:9 box while no channel URL is known.
            if (url == null) Text("Anteprima", color = TextTertiary, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        // Blank title when no channel in the list matches the focused id.
        Text(name.orEmpty(), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(10.dp))
        Text("PROGRAMMAZIONE", color = TextSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Programmes are keyed by startTime, so start times must be unique within the list.
        val epgItem = RightPreviewItem(epg, now)
        TvLazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(
                count = epg.size,
                key = RightPreviewKeyFn({ it.startTime }, epg),
                contentType = RightPreviewContentTypeFn(RightPreviewNullContentType, epg),
            ) { i -> epgItem(this, i) }
        }
    }
}

/** Programma EPG nell'anteprima: orario e titolo, evidenziato se in onda. */
@Composable
internal fun EpgRow(prog: EpgProgram, isNow: Boolean) {
    // isNow tints the row and the start time and adds the IN ONDA tag.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .background(if (isNow) PassionRed.copy(alpha = 0.18f) else SurfaceElevated)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 48 dp time column keeps titles aligned across rows.
        Text(
            formatTime(prog.startTime), modifier = Modifier.width(48.dp),
            color = if (isNow) PassionRed else TextSecondary, fontSize = 12.sp, fontWeight = FontWeight.Bold,
        )
        Text(prog.title, modifier = Modifier.weight(1f), color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (isNow) Text("IN ONDA", color = PassionRed, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/** PIN parental per le categorie per adulti; resta aperto finché il PIN non è giusto o si annulla. */
@Composable
internal fun ParentalPinDialog(
    error: String?,
    onSubmit: (String) -> Unit,
    onCancel: () -> Unit,
) {
    // The typed PIN lives only in this dialog and stays in the field after a wrong attempt,
    // because the dialog remains composed.
    var pin by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    // Focus is requested once, on first composition; runCatching absorbs the failure if the field
    // is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // Back or an outside tap calls onCancel, the same as Annulla.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton(onClick = { onSubmit(pin) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onCancel) { Text("Annulla") } },
        title = { Text("PIN parental", fontSize = 14.sp, fontWeight = FontWeight.Bold) },
        text = {
            Column {
                Text("Categoria protetta: inserisci il PIN.", fontSize = 13.sp)
                Spacer(Modifier.height(10.dp))
                // Masked input with a numeric keyboard; no length or content check here, and
                // onSubmit gets the text exactly as typed.
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    modifier = Modifier.fillMaxWidth().focusRequester(focus),
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedTextColor = Color.White, unfocusedTextColor = Color.White,
                        focusedContainerColor = SurfaceElevated, unfocusedContainerColor = SurfaceElevated,
                        cursorColor = PassionRed, focusedBorderColor = PassionRed,
                        unfocusedBorderColor = Color(0xFF444444),
                    ),
                )
                // ChannelsStatus hides the error while a PIN is required, so the message appears
                // only here.
                if (error != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(error, color = PassionRed, fontSize = 12.sp)
                }
            }
        },
        containerColor = SurfaceDark,
        titleContentColor = Color.White,
        textContentColor = TextSecondary,
    )
}

/**
 * Takes Unix seconds, the unit of nowTs and the EPG times, and formats them in 24-hour HH:mm in
 * the device time zone. For example, ts 90 becomes Date(90000) and shows as 00:01 in a UTC zone. A
 * new formatter is built on each call.
 */
private fun formatTime(ts: Long): String =
    SimpleDateFormat("HH:mm", Locale.ITALIAN).format(Date(ts * 1000))

/** Numero del canale in un cerchio, o "—" se il pannello non lo dà. */
@Composable
internal fun ChannelNumber(num: Int?) {
    // The badge used by the phone rows at a fixed 32 dp; the TV row draws its own scaled copy.
    Box(
        Modifier.size(32.dp).clip(RoundedCornerShape(50)).background(SurfaceVariant),
        contentAlignment = Alignment.Center,
    ) { Text(num?.toString() ?: "—", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
}
