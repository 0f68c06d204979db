/*
 * Draws a logo as two rounded badges side by side, red-gradient "PASSION" then dark-gradient
 * "STB", with every size taken from one scale factor. The visible flag drives an animated alpha on
 * the whole row, so both badges fade together. Each badge chains shadow, then gradient background,
 * then padding, so the shadow and fill cover the padded area and the text sits inside it.
 */
package com.lanvora.app.ui.common

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

/**
 * Logo for PASSION STB.
 * Two gradient badges in a row: "PASSION" and "STB", each with a drop shadow.
 */
@Composable
fun LanvoRaLogo(
    scale: Float = 1f,
    visible: Boolean = true,
    modifier: Modifier = Modifier
) {
    // Every dimension here is a base value times scale, so 1f is the base size. For example, scale
    // 1.5f gives 33sp text, 12dp badge elevation, 21dp horizontal padding and a 9dp gap between
    // badges.
    val fontSize = (22f * scale).sp
    // visible false -> true fades the logo in.
    val alpha by animateFloatAsState(if (visible) 1f else 0f, tween(600), label = "logo-alpha")
    
    // Alpha fades content but does not remove it from layout, so at alpha 0 the row still takes
    // its full size. The 600 ms tween runs in both directions, so setting visible to false fades
    // the logo out too.
    Row(
        modifier = modifier.alpha(alpha),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy((6f * scale).dp)
    ) {
        // ── "PASSION" on a red gradient badge ──────────────
        Box(
            modifier = Modifier
                .graphicsLayer {
                    // With zero rotation the layer draws the badge upright. The center origin only
                    // matters if rotationZ is set to a nonzero value, which would then turn the
                    // badge about its middle.
                    rotationZ = 0f
                    transformOrigin = TransformOrigin.Center
                }
                .shadow(
                    elevation = (8f * scale).dp,
                    shape = RoundedCornerShape((4f * scale).dp),
                    spotColor = Color(0xFFFF2E55)
                )
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFFFF6B8A),
                            Color(0xFFFF2E55),
                            Color(0xFFD4123A),
                            Color(0xFF8A0A1E)
                        )
                    ),
                    shape = RoundedCornerShape((4f * scale).dp)
                )
                .padding(horizontal = (14f * scale).dp, vertical = (6f * scale).dp)
        ) {
            // The text shadow's offset and blur are plain pixel values, not multiplied by scale.
            // At larger scales the glow therefore looks relatively smaller next to the text.
            Text(
                text = "PASSION",
                color = Color.White,
                style = TextStyle(
                    fontSize = fontSize,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (2f * scale).sp,
                    shadow = Shadow(
                        color = Color(0x99FF2E55),
                        offset = Offset(0f, 2f),
                        blurRadius = 14f
                    )
                )
            )
        }
        
        // ── "STB" on a dark gradient badge, wider letter spacing ──────────────
        Box(
            modifier = Modifier
                .shadow(
                    elevation = (8f * scale).dp,
                    shape = RoundedCornerShape((4f * scale).dp),
                    spotColor = Color.Black
                )
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF2E2E2E),
                            Color(0xFF0A0A0A),
                            Color.Black
                        )
                    ),
                    shape = RoundedCornerShape((4f * scale).dp)
                )
                .padding(horizontal = (14f * scale).dp, vertical = (6f * scale).dp)
        ) {
            // This uses the same fontSize as "PASSION" but wider letter spacing, 5 versus 2 times
            // scale. Its glow is fainter, alpha 0x55 versus 0x99, and tighter, blur 10 versus 14.
            Text(
                text = "STB",
                color = Color.White,
                style = TextStyle(
                    fontSize = fontSize,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (5f * scale).sp,
                    shadow = Shadow(
                        color = Color(0x55FF2E55),
                        offset = Offset(0f, 2f),
                        blurRadius = 10f
                    )
                )
            )
        }
    }
}
