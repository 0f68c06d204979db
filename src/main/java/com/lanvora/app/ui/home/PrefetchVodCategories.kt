/*
 * Calls getVodCategories, discarding both its result and any exception it throws.
 */
package com.lanvora.app.ui.home

import com.lanvora.app.data.repository.ChannelsSource

internal suspend fun prefetchVodCategories(source: ChannelsSource) {
    runCatching { source.getVodCategories() }
}
