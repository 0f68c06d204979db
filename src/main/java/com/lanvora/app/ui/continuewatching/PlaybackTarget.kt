package com.lanvora.app.ui.continuewatching

/**
 * Resolved playback request handed to the host when a card is opened.
 */
data class PlaybackTarget(
    val isSeries: Boolean,
    val id: String,
    val extension: String,
    val title: String,
    val resumeMs: Long,
    val seriesId: Int,
)
