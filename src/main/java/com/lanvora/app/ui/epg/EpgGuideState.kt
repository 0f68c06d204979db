/*
 * Holds the EPG guide screen state: channels, programmes per stream id, selection, loading flag
 * and error.
 */
package com.lanvora.app.ui.epg

import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveStream

/**
 * timelineStart defaults to an hour ago, rounded down to 30 minutes. For example, 10000 s becomes
 * 6400 and then 5400.
 */
data class EpgGuideState(
    val isLoading: Boolean = true,
    val channels: List<LiveStream> = emptyList(),
    val epgByChannel: Map<Int, List<EpgProgram>> = emptyMap(),
    val selectedChannelId: Int? = null,
    val selectedProgram: EpgProgram? = null,
    val timelineStart: Long = (System.currentTimeMillis() / 1000 - 3600) / 1800L * 1800L,
    val error: String? = null,
)
