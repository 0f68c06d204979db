/*
 * Shows an update banner when the view model reports update info whose version code is above the
 * one the user dismissed. State comes from UpdatePromptViewModel (info, download progress,
 * downloaded file, error) and from UserPrefs (the dismissed version code). The banner reads both
 * and only calls back. Its buttons start a download, install a file already downloaded, or
 * dismiss, which stores the version code and tells the view model. While a download runs, a
 * progress bar takes the place of the buttons.
 */
package com.lanvora.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * Banner aggiornamento app.
 *
 * Controlla il manifest all'ingresso in composizione; se c'è una versione più
 * recente (e non già scartata) offre download con progresso e installazione.
 * "PIÙ TARDI" salva il versionCode scartato in UserPrefs.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier, viewModel: UpdatePromptViewModel = viewModel()) {
    val ctx = LocalContext.current
    // The prefs instance is obtained once per composition.
    val prefs = remember { UserPrefs.get(ctx) }
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The initial 0 applies until the stored value arrives; with 0, every positive version code
    // passes the check below.
    val dismissedVc by prefs.dismissedUpdateVcFlow.collectAsStateWithLifecycle(initialValue = 0)
    val scope = rememberCoroutineScope()

    // Runs once each time the banner enters composition; later recompositions do not check again.
    LaunchedEffect(Unit) { viewModel.checkForUpdate() }

    // Nessun banner senza aggiornamento o per una versione già scartata.
    val info = state.info ?: return
    // Example: latest 12 with 12 dismissed returns early, while latest 13 shows the banner.
    // Returning early emits nothing at all, not even the Box.
    if (info.latestVersionCode <= dismissedVc) return

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceElevated)
            .border(1.5.dp, PassionRed, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.SystemUpdate, contentDescription = null, modifier = Modifier.size(26.dp), tint = PassionRed)
                Spacer(Modifier.width(11.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Aggiornamento disponibile: v${info.latestVersion}",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                    )
                    Text(
                        text = "Versione installata: v${info.currentVersion}",
                        color = TextSecondary,
                        fontSize = 12.sp,
                    )
                    // A blank changelog omits both the text and the spacer. Otherwise at most four
                    // lines are shown, cut with an ellipsis.
                    if (info.changelog.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = info.changelog,
                            color = Color.White.copy(alpha = 0.95f),
                            fontSize = 12.sp,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.height(11.dp))
            // The progress bar and the buttons are exclusive, so no button can start a second
            // download while one is running.
            if (state.isDownloading) {
                LinearProgressIndicator(
                    progress = { state.downloadProgress },
                    modifier = Modifier.fillMaxWidth(),
                    color = PassionRed,
                )
                Spacer(Modifier.height(6.dp))
                // downloadProgress is treated as a fraction: 0.457 shows "Download 45%", because
                // toInt truncates.
                Text("Download ${(state.downloadProgress * 100).toInt()}%", color = TextSecondary, fontSize = 12.sp)
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    val apk = state.downloadedApk
                    // APK già scaricata (es. permesso install mancante): si riprova solo l'install.
                    if (apk != null) {
                        // Calls UpdateChecker directly with the stored file instead of going
                        // through the view model, so no new download starts.
                        UpdateButton("INSTALLA", Modifier.weight(1f)) {
                            UpdateChecker.installApk(ctx, apk, info.latestVersionCode)
                        }
                    } else {
                        UpdateButton("AGGIORNA", Modifier.weight(1f)) { viewModel.downloadAndInstall() }
                    }
                    UpdateButton("PIÙ TARDI", Modifier.weight(1f)) {
                        // The dismissal is written asynchronously in the banner's scope, while
                        // dismiss() runs at once. The stored code keeps this version hidden
                        // through the check above on later compositions.
                        scope.launch { prefs.setDismissedUpdateVc(info.latestVersionCode) }
                        viewModel.dismiss()
                    }
                }
            }
            // Errors appear below whichever is visible, the progress bar or the buttons.
            state.error?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFFEF4444), fontSize = 12.sp)
            }
        }
    }
}

/** Bottone focusable del banner: accento pieno e bordo bianco a focus / hover / pressione. */
@Composable
private fun UpdateButton(label: String, modifier: Modifier, onClick: () -> Unit) {
    // One interaction source is shared by hoverable and clickable, so D-pad focus, hover and
    // presses all feed the same highlight.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    // Any one of the three states turns the highlight on. Otherwise the border has zero width and
    // a transparent colour.
    val highlighted = isFocused || isHovered || isPressed
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(if (highlighted) PassionRed else Color.White.copy(alpha = 0.14f))
            .border(
                width = if (highlighted) 2.dp else 0.dp,
                color = if (highlighted) Color.White else Color.Transparent,
                shape = RoundedCornerShape(9.dp),
            )
            .hoverable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = Color.White),
                onClick = onClick,
            ),
    ) {
        Text(text = label, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black)
    }
}
