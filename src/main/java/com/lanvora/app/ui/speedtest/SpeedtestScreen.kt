/*
 * Shows a full-screen speed test driven by a SpeedtestViewModel's state flow. The screen collects
 * that state, starts a run once when it is first composed, and redraws the header, phase label,
 * dial and four metric pills as the state changes. A flag built from a stored device-mode
 * preference and the screen's size picks one of two layouts: a scrolling two-by-two layout with
 * box buttons, or a compact row with TV buttons. Both repeat buttons call start on the model
 * again. The close buttons and system back both call onBack.
 */
package com.lanvora.app.ui.speedtest

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceElevated
import com.lanvora.app.ui.theme.SurfaceVariant
import com.lanvora.app.ui.theme.TextSecondary
import kotlin.math.cos
import kotlin.math.sin

/**
 * Speedtest stile SpeedTest.net — full screen, contatore analogico al centro,
 * 4 metriche in basso (PING, JITTER, DOWNLOAD, UPLOAD).
 */
@Composable
fun SpeedtestScreen(
    onBack: () -> Unit,
    model: SpeedtestViewModel = viewModel(),
) {
    // Collects only while the lifecycle is at least started, so each new state emission recomposes
    // the whole screen.
    val state by model.state.collectAsStateWithLifecycle()

    // BACK torna indietro.
    BackHandler { onBack() }

    // Keyed on a constant, so it runs once each time the screen enters composition, not on
    // recompositions; reopening the screen starts a fresh run.
    LaunchedEffect(Unit) {
        // Auto-start al primo open.
        model.start()
    }

    // Layout adattivo: su SOLO MOBILE usiamo il layout verticale compatto.
    // Su Tablet e TV manteniamo la metrica bassa orizzontale.
    val context = androidx.compose.ui.platform.LocalContext.current
    val cfg = androidx.compose.ui.platform.LocalConfiguration.current
    // remember keeps one flow instance across recompositions so collection is not restarted; until
    // the preference emits, deviceMode is null and only the size check below decides.
    val deviceMode by remember { com.lanvora.app.data.prefs.UserPrefs.get(context).deviceModeFlow }
        .collectAsStateWithLifecycle(initialValue = null)
    // && binds tighter than ||, so this reads (mode is mobile and portrait) or (narrower than
    // 600dp and portrait). Mode mobile at 800x1280dp gives true through the first part; any other
    // mode at 400x800dp gives true through the second; any landscape size gives false.
    val isMobileOnly = deviceMode == "mobile"
        && cfg.screenWidthDp < cfg.screenHeightDp
        || (cfg.screenWidthDp < 600 && cfg.screenHeightDp > cfg.screenWidthDp)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(BackgroundDark, Color(0xFF0A0E1A)))),
        contentAlignment = Alignment.Center
    ) {
        // The mobile column fills the screen and scrolls so content taller than the screen stays
        // reachable; otherwise the column wraps its content and the Box centres it.
        Column(
            modifier = if (isMobileOnly) Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 18.dp)
            else Modifier,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("SPEEDTEST", color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            state.serverName?.let {
                Text(it, color = TextSecondary, fontSize = 11.sp)
            }
            // Posizione e ISP del cliente.
            state.clientLocation?.let {
                // The ISP is appended only inside the location line, so an ISP without a location
                // is never shown; a location with no ISP renders as the pin and location alone.
                Text(
                    "📍 " + it + (state.clientIsp?.let { isp -> " · $isp" } ?: ""),
                    color = TextSecondary, fontSize = 11.sp
                )
            }
            state.clientIp?.let {
                Text("IP $it", color = TextSecondary, fontSize = 10.sp)
            }
            // Stato attuale
            val phaseLabel = when (state.phase) {
                SpeedtestState.Phase.GEO      -> "🌍 Rilevamento posizione..."
                SpeedtestState.Phase.PING     -> "📶 Ping..."
                SpeedtestState.Phase.DOWNLOAD -> "⬇ DOWNLOAD in corso"
                SpeedtestState.Phase.UPLOAD   -> "⬆ UPLOAD in corso"
                SpeedtestState.Phase.DONE     -> "✅ Test completato"
                SpeedtestState.Phase.ERROR    -> "❌ Errore"
                // IDLE maps to a blank label, which the check below uses to skip both the label
                // and its spacer.
                SpeedtestState.Phase.IDLE     -> ""
            }
            if (phaseLabel.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(phaseLabel, color = PassionRed, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(18.dp))

            // Contatore analogico grande
            val animatedSpeed by animateFloatAsState(
                targetValue = state.currentMbps,
                animationSpec = tween(500),
                label = "speed"
            )
            // animatedSpeed eases toward currentMbps over a 500ms tween, so both arc and number
            // glide between readings. With maxValue 1000, any speed of 1000 Mbps or more fills the
            // whole arc, while the centre text still prints the real figure.
            SpeedometerDial(
                value = animatedSpeed,
                maxValue = 1000f,
                progress = state.progress,
                dialSize = if (isMobileOnly) 220.dp else 260.dp,
            )

            Spacer(Modifier.height(20.dp))

            // 4 metriche in basso · disposizione differente per MOBILE vs altri device.
            val pingStr = state.pingMs?.let { "$it ms" } ?: "—"
            // A metric that is not measured yet is null and renders as a dash.
            val jitterStr = state.jitterMs?.let { "$it ms" } ?: "—"
            // String.format uses the default locale, so 93.47 shows as "93.5" or "93,5" depending
            // on the device's decimal separator.
            val dlStr = state.downloadMbps?.let { "%.1f".format(it) } ?: "—"
            val ulStr = state.uploadMbps?.let { "%.1f".format(it) } ?: "—"

            // Mobile pills get weight(1f), so each pair splits the row width evenly; the TV row
            // passes no modifier, so StatPill falls back to its fixed width.
            if (isMobileOnly) {
                // ── MOBILE · 2 righe × 2 colonne ──
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        StatPill("PING", pingStr, modifier = Modifier.weight(1f))
                        StatPill("JITTER", jitterStr, modifier = Modifier.weight(1f))
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        StatPill("⬇ DOWN", dlStr, unit = "Mbps", modifier = Modifier.weight(1f))
                        StatPill("⬆ UP", ulStr, unit = "Mbps", modifier = Modifier.weight(1f))
                    }
                }
            } else {
                // ── TV/TABLET · riga compatta ─────────────────────────
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    StatPill("PING", pingStr)
                    StatPill("JITTER", jitterStr)
                    StatPill("⬇ DOWN", dlStr, unit = "Mbps")
                    StatPill("⬆ UP", ulStr, unit = "Mbps")
                }
            }

            Spacer(Modifier.height(28.dp))

            // Azioni: RIPETI + CHIUDI
            if (isMobileOnly) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    MobileSpeedBtn(
                        label = "RIPETI",
                        color = PassionRed,
                        modifier = Modifier.weight(1f)
                    ) { model.start() }
                    MobileSpeedBtn(
                        label = "CHIUDI",
                        color = SurfaceElevated,
                        modifier = Modifier.weight(1f)
                    ) { onBack() }
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Focused buttons swap container and content colours, making D-pad focus
                    // visible on TV.
                    Button(
                        onClick = { model.start() },
                        colors = ButtonDefaults.colors(
                            containerColor = PassionRed,
                            contentColor = Color.White,
                            focusedContainerColor = Color.White,
                            focusedContentColor = PassionRed,
                        )
                    ) { Text("RIPETI") }

                    Button(
                        onClick = onBack,
                        colors = ButtonDefaults.colors(
                            containerColor = SurfaceElevated,
                            contentColor = Color.White,
                            focusedContainerColor = PassionRed,
                            focusedContentColor = Color.White,
                        )
                    ) { Text("CHIUDI") }
                }
            }

            // The error text appears below the buttons whenever the state holds one, whatever the
            // phase.
            state.error?.let {
                Spacer(Modifier.height(20.dp))
                Text(
                    "Errore: $it",
                    color = androidx.tv.material3.MaterialTheme.colorScheme.error
                )
            }
        }
    }
}

/**
 * Quadrante analogico Speedometer · arco 270° (-225° to +45°),
 * scala di fondo, indicatore valore al centro.
 */
@Composable
private fun SpeedometerDial(
    value: Float,
    maxValue: Float,
    progress: Float,
    dialSize: androidx.compose.ui.unit.Dp = 260.dp,
) {
    // The Canvas and the text column share the centred Box, so the number is drawn over the middle
    // of the dial.
    Box(
        modifier = Modifier.size(dialSize),
        contentAlignment = Alignment.Center
    ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            val stroke = 18.dp.toPx()
            // Subtracting the stroke keeps the stroke's outer half inside the canvas: at 260dp
            // with an 18dp stroke the radius is 121dp and the outer edge lands at 130dp, the
            // canvas half-width.
            val radius = (size.minDimension - stroke) / 2f
            val center = Offset(size.width / 2f, size.height / 2f)

            // Sfondo arco
            drawArc(
                color = Color(0xFF1E293B),
                startAngle = 135f,
                sweepAngle = 270f,
                useCenter = false,
                topLeft = Offset(center.x - radius, center.y - radius),
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = stroke)
            )

            // Progress arc rosso
            val frac = (value / maxValue).coerceIn(0f, 1f)
            // Canvas angles start at 3 o'clock and grow clockwise, so 135° is bottom-left and a
            // 270° sweep ends bottom-right, leaving the gap at the bottom. A value of 250 gives
            // frac 0.25 and a 67.5° sweep; zero or negative values draw nothing.
            if (frac > 0f) {
                // The sweep gradient has no centre argument, so it uses the centre of the draw
                // area and ties colour to absolute angle, not to how far the arc is filled.
                drawArc(
                    brush = Brush.sweepGradient(
                        listOf(
                            Color(0xFFFFA726),
                            PassionRed,
                            Color(0xFFFFA726)
                        )
                    ),
                    startAngle = 135f,
                    sweepAngle = 270f * frac,
                    useCenter = false,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(radius * 2f, radius * 2f),
                    style = Stroke(width = stroke)
                )
            }

            // Tacche ticks (11 tacche) ogni 27°
            for (i in 0..10) {
                // 270°/10 = 27°, so i=0 sits at 135° and i=10 at 405°, the same as 45°, matching
                // both arc ends; with the 1000 maximum passed from the screen, each step stands
                // for 100 Mbps.
                val angleDeg = 135f + i * 27f
                // Degrees are turned to radians for cos and sin; y is added because canvas y grows
                // downward, which matches drawArc's clockwise angles.
                val rad = angleDeg * Math.PI.toFloat() / 180f
                val outer = radius + 8.dp.toPx()
                // Each tick runs from 2dp inside the arc's centre line to 8dp outside it; the 18dp
                // stroke spans ±9dp, so the tick stays within the stroke's width.
                val inner = radius - 2.dp.toPx()
                drawLine(
                    color = Color(0xFF475569),
                    start = Offset(center.x + cos(rad) * outer, center.y + sin(rad) * outer),
                    end = Offset(center.x + cos(rad) * inner, center.y + sin(rad) * inner),
                    strokeWidth = 2.dp.toPx()
                )
            }
        }

        // Valore in mezzo · testo grosso
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // This shows the animated value, so it counts through intermediate numbers during the
            // tween.
            Text(
                "%.1f".format(value),
                color = Color.White,
                fontSize = 48.sp,
                fontWeight = FontWeight.Bold
            )
            Text("Mbps", color = TextSecondary, fontSize = 14.sp)
        }
    }
}

/**
 * One labelled metric tile: label, bold value and an optional unit line, on a rounded
 * SurfaceVariant background.
 */
@Composable
private fun StatPill(
    label: String,
    value: String,
    unit: String? = null,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(SurfaceVariant)
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .then(if (modifier == Modifier) Modifier.width(110.dp) else Modifier),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = TextSecondary, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(3.dp))
        Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Only the download and upload tiles pass a unit, so only they get the third line.
        unit?.let { Text(it, color = TextSecondary, fontSize = 9.sp) }
    }
}

/** Bottone grande per i pulsanti MOBILE. */
@Composable
private fun MobileSpeedBtn(
    label: String,
    color: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Clip comes before background and clickable, so both the colour and the press indication
    // follow the 10dp rounded corners. Height is fixed at 46dp and width comes from the caller's
    // weight.
    Box(
        modifier = modifier
            .height(46.dp)
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(color)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}
