/*
 * Calls getCategories, discarding its result and catching any thrown exception.
 */
package com.lanvora.app.ui.home

import com.lanvora.app.data.repository.ChannelsSource

internal suspend fun prefetchCategories(source: ChannelsSource) {
    runCatching { source.getCategories() }
}
