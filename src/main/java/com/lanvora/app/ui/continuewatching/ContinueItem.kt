/*
 * Holds one saved playback entry with its resume position, duration and update time, and derives
 * its progress.
 */
package com.lanvora.app.ui.continuewatching

import com.lanvora.app.util.Formats

/**
 * One row in Continue Watching / Recently Watched.
 */
data class ContinueItem(
    val mediaKey: String,
    val streamId: String,
    val title: String,
    val posterUrl: String?,
    val positionMs: Long,
    val durationMs: Long,
    val seriesId: Int?,
    val updatedAt: Long,
) {
    /**
     * Recomputed on each access from position and duration rather than stored.
     */
    val progress: Float get() = Formats.progressFraction(positionMs, durationMs)
}
