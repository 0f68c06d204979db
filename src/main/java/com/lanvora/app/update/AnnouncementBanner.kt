/*
 * Shows one announcement banner, fetched once from AnnouncementChecker, and hides it when its id
 * is in the dismissed set persisted by UserPrefs or after a local close. The banner picks its
 * colours and icon from the announcement's level, shows the title and an optional body, and passes
 * a close action to a private full-width button. For dismissible announcements the close is saved
 * to preferences in a coroutine; for the others it is kept only in memory. The button reads focus,
 * hover and press from one shared interaction source and, while any of them is active, switches to
 * the accent background with a white border.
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
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanvora.app.data.prefs.UserPrefs
import kotlinx.coroutines.launch

/**
 * Banner annunci globali.
 *
 * Mostra l'annuncio corrente (se presente e non già chiuso) con icona, titolo,
 * corpo opzionale e un bottone di chiusura a piena larghezza.
 */
@Composable
fun AnnouncementBanner(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // remember has no keys, so UserPrefs.get runs only once while the banner stays in composition,
    // even if the context changes later.
    val prefs = remember { UserPrefs.get(ctx) }
    // Until the flow emits, the set is empty, so no announcement counts as dismissed yet;
    // collection pauses while the lifecycle is below STARTED.
    val dismissedAnnouncements by prefs.dismissedAnnouncementsFlow
        .collectAsStateWithLifecycle(initialValue = emptySet())
    // The scope belongs to this composition, so a dismiss write that is still running is cancelled
    // if the banner leaves composition.
    val scope = rememberCoroutineScope()

    // Stays null until fetch returns, and nothing is drawn while it is null.
    var announcement by remember { mutableStateOf<AnnouncementChecker.Announcement?>(null) }
    // Per gli annunci non-dismissible non c'è conferma persistente: una volta
    // cliccato "CHIUDI" lo nascondiamo finché il banner resta in composizione.
    var localDismissed by remember { mutableStateOf(false) }

    // The Unit key runs the fetch once each time the banner enters composition; entering again
    // fetches again and also resets localDismissed.
    LaunchedEffect(Unit) {
        announcement = AnnouncementChecker.fetch()
    }

    // Three early exits draw nothing: no announcement yet, an id already saved as dismissed, or a
    // close made in this session.
    val current = announcement ?: return
    if (current.id in dismissedAnnouncements) return
    if (localDismissed) return

    // Colori di sfondo e bordo/accento per livello (info / warning / critical).
    val (bg, fg) = when (current.level) {
        "critical" -> Color(0xFF7F1D1D) to Color(0xFFEF4444)  // red-900 / red-500
        "warning"  -> Color(0xFF78350F) to Color(0xFFF59E0B)  // amber-900 / amber-500
        else       -> Color(0xFF1E3A8A) to Color(0xFF3B82F6)  // blue-900 / blue-500
    }
    // Critical and warning share the same icon and differ only in colour; any other level string,
    // unknown values included, gets the info icon, just as it gets the blue palette above.
    val icon: ImageVector = when (current.level) {
        "critical", "warning" -> Icons.Default.Warning
        else -> Icons.Default.Info
    }
    val corner = 12.dp

    // clip comes before background so the fill respects the rounded corners, and padding comes
    // last so the content sits inside the 1.5dp border.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(corner))
            .background(bg)
            .border(1.5.dp, fg, RoundedCornerShape(corner))
            .padding(horizontal = 16.dp, vertical = 13.dp),
    ) {
        Column {
            // Riga 1 — icona + titolo / corpo
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = fg,
                )
                Spacer(Modifier.width(11.dp))
                // weight(1f) gives the text column whatever width is left after the 26dp icon and
                // the 11dp spacer, so long titles wrap instead of pushing the icon out.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = current.title,
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.5.sp,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A blank body, even one with only spaces, drops both the spacer and the text,
                    // leaving only the title.
                    if (current.body.isNotBlank()) {
                        Spacer(Modifier.height(3.dp))
                        Text(
                            text = current.body,
                            color = Color.White.copy(alpha = 0.95f),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            maxLines = 4,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
            Spacer(Modifier.height(11.dp))
            val label = if (current.dismissible) "HO CAPITO" else "CHIUDI"
            // The keys rebuild the lambda when the announcement changes, so it never acts on a
            // stale id; localDismissed is state, so writing it from inside the lambda still
            // triggers recomposition.
            val onClick: () -> Unit = remember(current, scope, prefs) {
                {
                    if (current.dismissible) {
                        // The write is async; the banner disappears only once
                        // dismissedAnnouncementsFlow emits a set that contains this id, through
                        // the check on current.id above.
                        scope.launch { prefs.dismissAnnouncement(current.id) }
                    } else {
                        // Setting this recomposes the banner into the localDismissed early return;
                        // nothing is stored, so the announcement comes back after the banner is
                        // recreated.
                        localDismissed = true
                    }
                }
            }
            AnnouncementButton(label = label, accent = fg, onClick = onClick)
        }
    }
}

/**
 * Bottone focusable a piena larghezza nel banner:
 *  - Default: background bianco semitrasparente, senza bordo.
 *  - Focus / hover / pressione: background accento pieno + border 2dp bianco.
 *  - Ripple bianco delimitato (bounded=true).
 */
@Composable
private fun AnnouncementButton(
    label: String,
    accent: Color,
    onClick: () -> Unit,
) {
    // The same source goes to hoverable and clickable, so hover, focus and press all show up in
    // the three collected states below.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()
    val isPressed by interactionSource.collectIsPressedAsState()
    // For example, pointer hover alone (not focused, not pressed) is enough to switch to the
    // accent fill and the 2dp white border.
    val highlighted = isFocused || isHovered || isPressed
    val cornerDp = 9.dp
    // The border uses a 0dp transparent stroke when not highlighted, so the shape stays the same
    // and only the colours change between the two states.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .clip(RoundedCornerShape(cornerDp))
            .background(
                if (highlighted) accent
                else Color.White.copy(alpha = 0.14f),
            )
            .border(
                width = if (highlighted) 2.dp else 0.dp,
                color = if (highlighted) Color.White else Color.Transparent,
                shape = RoundedCornerShape(cornerDp),
            )
            .hoverable(interactionSource = interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(bounded = true, color = Color.White),
                onClick = onClick,
            ),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Default.Close,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = Color.White,
            )
            Spacer(Modifier.width(7.dp))
            Text(
                text = label,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.Black,
            )
        }
    }
}
