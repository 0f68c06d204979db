/*
 * Draws loading placeholders for a Compose UI. ShimmerBox paints a horizontal gradient whose
 * bright band slides across on a repeating loop, and each skeleton composable arranges sized,
 * clipped ShimmerBox instances into the rough footprint of the content it stands in for. Each
 * ShimmerBox remembers its own infinite transition, so boxes share no animation state.
 */
package com.lanvora.app.ui.common

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp
import com.lanvora.app.ui.theme.surfaceElevated
import com.lanvora.app.ui.theme.surfaceVariant

/**
 * Lightweight shimmer-skeleton loader primitives, built on Compose primitives + an
 * InfiniteTransition for the shimmer sweep.
 *
 * Visually the shimmer is a horizontal highlight that travels left→right.
 */

@Composable
fun ShimmerBox(modifier: Modifier = Modifier) {
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
    // The offset runs from 0 to 1000 over 1400 ms and then restarts at 0, because
    // infiniteRepeatable defaults to restart mode, so the band jumps back to the start instead of
    // reversing.
    val shimmerTranslate by infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 1000f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400),
        ),
        label = "shimmer_translate",
    )
    // The gradient is 600 px wide and ends at the current offset, with its brightest colour
    // midway. At an offset of 300 it runs from -300 to 300 with the peak at x=0, so over one cycle
    // the peak moves from x=-300 to x=700. Beyond the band's ends the outer colour continues.
    val brush = Brush.linearGradient(
        colors = listOf(
            surfaceVariant.copy(alpha = 0.45f),
            surfaceElevated.copy(alpha = 1.0f),
            surfaceVariant.copy(alpha = 0.45f),
        ),
        start = Offset(shimmerTranslate - 600f, 0f),
        end = Offset(shimmerTranslate, 0f),
    )
    // The background is added after the caller's modifiers, so a clip passed in by the caller also
    // shapes the painted gradient.
    Box(modifier = modifier.background(brush))
}

/** Poster placeholder with a title line below, suitable for poster grids. */
@Composable
fun PosterSkeleton(modifier: Modifier = Modifier) {
    Column(modifier = modifier) {
        // 2:3 portrait poster
        ShimmerBox(Modifier.fillMaxWidth().aspectRatio(2f / 3f).clip(RoundedCornerShape(8.dp)))
        Spacer(Modifier.height(6.dp))
        // At 85% width the title line sits slightly narrower than the poster, like real text.
        ShimmerBox(Modifier.fillMaxWidth(0.85f).height(11.dp).clip(RoundedCornerShape(2.dp)))
    }
}

/** Slim horizontal row with an icon and two text lines. */
@Composable
fun ChannelRowSkeleton(modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        ShimmerBox(Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)))
        Spacer(Modifier.width(12.dp))
        Column {
            // The line widths are fixed in dp, so they do not follow the row's width.
            ShimmerBox(Modifier.width(220.dp).height(14.dp).clip(RoundedCornerShape(2.dp)))
            Spacer(Modifier.height(4.dp))
            ShimmerBox(Modifier.width(140.dp).height(10.dp).clip(RoundedCornerShape(2.dp)))
        }
    }
}

/** Detail-panel skeleton with poster + title + paragraph footprint. */
@Composable
fun DetailSkeleton(modifier: Modifier = Modifier) {
    Row(modifier = modifier.padding(20.dp), verticalAlignment = Alignment.Top) {
        // A width of 220 dp at a 2:3 ratio gives a poster 330 dp tall.
        ShimmerBox(Modifier.width(220.dp).aspectRatio(2f / 3f).clip(RoundedCornerShape(12.dp)))
        Spacer(Modifier.width(28.dp))
        Column {
            ShimmerBox(Modifier.width(380.dp).height(28.dp).clip(RoundedCornerShape(4.dp)))
            Spacer(Modifier.height(14.dp))
            // Three short lines stand in for metadata fields.
            repeat(3) {
                ShimmerBox(Modifier.width(80.dp).height(14.dp).clip(RoundedCornerShape(2.dp)))
                Spacer(Modifier.height(6.dp))
            }
            Spacer(Modifier.height(10.dp))
            // Four full-width lines stand in for a description paragraph.
            repeat(4) {
                ShimmerBox(Modifier.fillMaxWidth().height(11.dp).clip(RoundedCornerShape(2.dp)))
                Spacer(Modifier.height(4.dp))
            }
        }
    }
}

/** Small rounded pill-shaped shimmer. */
@Composable
fun LoadingShimmerPill(modifier: Modifier = Modifier) {
    // A corner radius of 14 dp is half the 28 dp height, which gives fully rounded ends.
    ShimmerBox(modifier.width(120.dp).height(28.dp).clip(RoundedCornerShape(14.dp)))
}
