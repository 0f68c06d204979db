/*
 * Immutable player screen state: what is playing (type, primary and fallback URL, resume position,
 * readiness, error), plus the live channel list for zapping with next-channel preview and current
 * EPG, and series next-episode data.
 */
package com.lanvora.app.ui.player

import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveStream

data class PlayerUiState(
    val mediaType: MediaType = MediaType.LIVE,
    val primaryUrl: String? = null,
    val fallbackUrl: String? = null,
    val isReady: Boolean = false,
    val error: String? = null,
    val resumePositionMs: Long = 0L,
    val mediaKey: String = "",
    // Zapping
    val channels: List<LiveStream> = emptyList(),
    val currentIndex: Int = 0,
    val currentName: String = "",
    // Live: preview
    val previewEnabled: Boolean = false,
    val nextChannelUrl: String? = null,
    val nextChannelName: String = "",
    // Live: EPG del canal actual
    val currentEpg: EpgProgram? = null,
    // Series: "Up Next"
    val nextEpisode: NextEpisodeInfo? = null,
    val currentSeriesId: Int? = null,
) {
    val isLive get() = mediaType == MediaType.LIVE
    /**
     * getOrNull gives null instead of throwing when currentIndex is out of range, e.g. the default
     * empty channels list at index 0.
     */
    val currentChannel: LiveStream? get() = channels.getOrNull(currentIndex)
}
