package com.lanvora.app.ui.player

/**
 * Info do próximo episódio de uma série.
 */
data class NextEpisodeInfo(
    val episodeId: String,
    val extension: String,
    val title: String,
    val seasonLabel: String,
    val episodeNumLabel: String,
)
