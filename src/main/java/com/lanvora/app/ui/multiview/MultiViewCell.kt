package com.lanvora.app.ui.multiview

import androidx.media3.exoplayer.ExoPlayer

/** Un reproductor en el grid */
data class MultiViewCell(
    val channelName: String,
    val streamId: Int,
    val player: ExoPlayer
)
