/*
 * Restores the Stalker source's six cached catalogues from disk, each under its own key with a
 * matching serializer.
 */
package com.lanvora.app.data.repository

import com.lanvora.app.data.api.models.LiveCategory
import com.lanvora.app.data.api.models.LiveStream
import com.lanvora.app.data.api.models.Series
import com.lanvora.app.data.api.models.SeriesCategory
import com.lanvora.app.data.api.models.VodCategory
import com.lanvora.app.data.api.models.VodStream

/** Recharge depuis le disque les catalogues mis en cache. */
internal fun StalkerChannelsSource.loadCaches() {
    // When diskLoad returns null the let is skipped, so the in-memory value stays unchanged.
    diskLoad<List<LiveCategory>>("live_cats", liveCatsSer)?.let { liveCategories = it }
    // Category lists are replaced outright, but per-category maps use putAll, merging disk entries
    // and overwriting only matching keys.
    diskLoad<Map<String, List<LiveStream>>>("live_chs", liveChsSer)?.let { cached -> liveChannels.putAll(cached) }
    diskLoad<List<VodCategory>>("vod_cats", vodCatsSer)?.let { vodCategories = it }
    diskLoad<Map<String, List<VodStream>>>("vod_streams", vodStrSer)?.let { cached -> vodStreams.putAll(cached) }
    diskLoad<List<SeriesCategory>>("series_cats", serCatsSer)?.let { seriesCategories = it }
    diskLoad<Map<String, List<Series>>>("series_list", serListSer)?.let { cached -> seriesList.putAll(cached) }
}
