/*
 * Immutable featured entry; extension defaults to mp4 and isSeries to false.
 */
package com.lanvora.app.ui.home

data class FeaturedFilm(
    val streamId: Int,
    val title: String,
    val posterUrl: String?,
    val extension: String = "mp4",
    val isSeries: Boolean = false
)
