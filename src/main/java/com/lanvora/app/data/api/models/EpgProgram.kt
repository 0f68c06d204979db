/*
 * Holds one guide entry timed in seconds, deriving minute length and progress.
 */
package com.lanvora.app.data.api.models

import kotlin.ranges.coerceAtLeast

/**
 * One EPG program.
 */
data class EpgProgram(
    val title: String,
    val description: String = "",
    val startTime: Long,
    val endTime: Long,
    val genre: String = "",
    val streamId: Int = 0,
    val channelName: String = "",
) {
    /**
     * Whole minutes, rounded down, never below 1: 90 seconds gives 1.
     */
    val durationMin: Int get() = (((endTime - startTime) / 60).toInt()).coerceAtLeast(1)

    /**
     * Inclusive at both ends, so the end second still counts as live.
     */
    fun isLive(nowSec: Long): Boolean = nowSec in startTime..endTime

    fun progress(nowSec: Long): Float {
        if (nowSec < startTime) return 0f
        if (nowSec >= endTime) return 1f
        return (nowSec - startTime).toFloat() / (endTime - startTime).coerceAtLeast(1)
    }
}
