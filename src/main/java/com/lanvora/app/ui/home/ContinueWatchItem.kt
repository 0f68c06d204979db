package com.lanvora.app.ui.home

/** A single entry in the “Continue Watching” row. */
data class ContinueWatchItem(
    val streamId: Int,
    val title: String,
    val posterUrl: String?,
    val progressFraction: Float,   // 0f – 1f
    val resumeMs: Long,
    val extension: String = "mp4"
)
