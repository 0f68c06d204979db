/*
 * Requests all channels by passing null, discarding the result and any exception.
 */
package com.lanvora.app.ui.home

import com.lanvora.app.data.repository.ChannelsSource

internal suspend fun prefetchChannels(source: ChannelsSource) {
    runCatching { source.getChannels(null) }
}
