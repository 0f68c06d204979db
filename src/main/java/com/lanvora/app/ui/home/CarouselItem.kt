/*
 * Immutable carousel entry with stream id, title, nullable poster URL, timestamp, series flag and
 * file extension.
 */
package com.lanvora.app.ui.home

data class CarouselItem(
    val streamId: Int,
    val title: String,
    val posterUrl: String?,
    val addedTimestamp: Long = 0L,
    val isSeries: Boolean = false,
    val extension: String = "mp4"
)
