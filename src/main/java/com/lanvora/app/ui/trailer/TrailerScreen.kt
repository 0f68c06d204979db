/*
 * Plays a movie trailer full screen on a TV. The youtubeKey argument is split into a direct key
 * and a fallback search text, and a launched effect turns them into a stream URL or an error
 * message. These two state values drive everything else: the player is rebuilt whenever the URL
 * changes, and the layout shows an error, a spinner or a PlayerView depending on which is set. The
 * player is stopped and released when it is replaced or when the screen leaves composition. The
 * system BACK key and the on-screen arrow both call onBack.
 */
package com.lanvora.app.ui.trailer

import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.PlayerView
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.data.youtube.PipedResolver
import com.lanvora.app.player.FastZapPlayer
import com.lanvora.app.ui.theme.PassionRed

/**
 * Pagina trailer fullscreen su Android TV, con due percorsi:
 *
 *  1) Risoluzione della chiave YouTube via Piped.
 *  2) Se non riesce, ricerca YouTube via Piped (`searchKey`) del titolo
 *     seguito da "trailer", e risoluzione della chiave trovata.
 *
 * Se entrambi falliscono, mostra un messaggio di errore e l'utente
 * puo' comunque tornare alla scheda con il tasto BACK.
 */
@OptIn(UnstableApi::class)
@Composable
fun TrailerScreen(
    youtubeKey: String,
    onBack: () -> Unit,
) {
    // Il tasto BACK chiude il trailer.
    BackHandler(onBack = onBack)

    val context = LocalContext.current
    // Parsing examples: "abc||Dune" gives ("abc", "Dune"), "search:Dune" gives ("", "Dune") and
    // "abc" gives ("abc", ""). The prefix is checked first, so "search:a||b" becomes a pure search
    // for "a||b". Keying on youtubeKey reparses only when the argument changes.
    val (realKey, fallbackQuery) = remember(youtubeKey) {
        // Tre formati:
        //   "realKey||fallbackQuery" → tentiamo prima realKey, fallback a query
        //   "search:titolo"           → solo ricerca
        //   "realKey"                 → solo realKey
        when {
            youtubeKey.startsWith("search:") -> "" to youtubeKey.removePrefix("search:")
            youtubeKey.contains("||") -> {
                // With limit = 2 only the first "||" splits, so "a||b||c" gives key "a" and query
                // "b||c".
                val parts = youtubeKey.split("||", limit = 2)
                parts[0] to (parts.getOrNull(1) ?: "")
            }
            else -> youtubeKey to ""
        }
    }

    // Only the effect below writes these. Each run sets at most one of them and then stops.
    var resolvedUrl by remember { mutableStateOf<String?>(null) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on both parsed parts, so a new key or query cancels the running attempt and starts
    // over. Returning from the effect on the first success skips every later step.
    LaunchedEffect(realKey, fallbackQuery) {
        // Step 1: prova la chiave YouTube diretta
        if (realKey.isNotBlank()) {
            val url = PipedResolver.resolve(realKey)
            if (url != null) {
                resolvedUrl = url
                return@LaunchedEffect
            }
        }

        // Step 2: ricerca YouTube via Piped
        if (fallbackQuery.isNotBlank()) {
            // For example, fallbackQuery "Dune" searches for "Dune trailer".
            val searchQuery = "$fallbackQuery trailer"
            val ytKey = PipedResolver.searchKey(searchQuery)
            if (ytKey != null) {
                // The key found by the search goes through the same resolve call as in step 1.
                val url = PipedResolver.resolve(ytKey)
                if (url != null) {
                    resolvedUrl = url
                    return@LaunchedEffect
                }
            }
        }

        // Step 3: errore
        errorMessage = if (realKey.isBlank() && fallbackQuery.isBlank()) {
            "Trailer non disponibile per questo film."
        } else {
            "Impossibile caricare il trailer in questo momento."
        }
    }

    // A null URL yields a null player, which shows the spinner. Each new URL builds a fresh
    // player, and the DisposableEffect keyed on the player releases the previous one.
    val player = remember(resolvedUrl) {
        resolvedUrl?.let { url ->
            FastZapPlayer.build(context).apply {
                setMediaItem(MediaItem.fromUri(url))
                prepare()
                playWhenReady = true
            }
        }
    }

    DisposableEffect(player) {
        onDispose {
            // Each call is wrapped on its own, so an exception from stop still lets release run;
            // the safe calls skip a null player.
            runCatching { player?.stop() }
            runCatching { player?.release() }
        }
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        // Error is tested before the player, so a failed load shows the message instead of an
        // endless spinner.
        when {
            errorMessage != null -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A delegated var cannot be smart-cast, so the !! reads the value that the
                    // branch condition has just checked against null.
                    Text(
                        text = errorMessage!!,
                        color = Color.White,
                        fontSize = 16.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Premi BACK per tornare al film.",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                    )
                }
            }
            player == null -> {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = PassionRed)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "Caricamento trailer…",
                        color = Color.White.copy(alpha = 0.85f),
                        fontSize = 13.sp,
                    )
                }
            }
            else -> {
                // The factory runs once per view and attaches the current player. onRelease
                // detaches it so the view does not keep a player that has been released.
                AndroidView(
                    factory = { ctx ->
                        PlayerView(ctx).also {
                            it.player = player
                            it.useController = true
                            // Mostra il controller subito.
                            it.controllerAutoShow = true
                            // With this set, a tap on a touch screen hides a visible controller
                            // instead of keeping it on screen.
                            it.controllerHideOnTouch = true
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = { it.player = null },
                )
            }
        }

        // Tasto back overlay sempre visibile
        Box(
            modifier = Modifier.fillMaxSize().padding(start = 16.dp, top = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // A clickable Surface can take D-pad focus. When focused, it turns PassionRed and
            // scales to 1.1x, so the remote user can see the back button is selected.
            Surface(
                onClick = onBack,
                modifier = Modifier.size(44.dp),
                colors = ClickableSurfaceDefaults.colors(
                    containerColor = Color.Black.copy(alpha = 0.65f),
                    contentColor = Color.White,
                    focusedContainerColor = PassionRed,
                    focusedContentColor = Color.White,
                ),
                shape = ClickableSurfaceDefaults.shape(CircleShape),
                scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f),
            ) {
                Text("←", color = Color.White, fontSize = 18.sp)
            }
        }
    }
}
