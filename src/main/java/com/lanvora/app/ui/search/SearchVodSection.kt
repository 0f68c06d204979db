/*
 * Shows VOD search results as a horizontal TV row of cards keyed by stream id, with each card's
 * click reporting the stream id, the container extension and the name.
 */
package com.lanvora.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyRow
import com.lanvora.app.data.api.models.VodStream

@Composable
internal fun SearchVodSection(
    vods: List<VodStream>,
    onMovieDetail: (Int, String, String) -> Unit
) {
    TvLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Stream ids must be unique within the list because the lazy row uses them as item keys. A
        // null content type puts every card in one reuse pool.
        items(
            count = vods.size,
            key   = { vods[it].streamId },
            contentType = { _: Int -> null }
        ) { idx ->
            val vod = vods[idx]
            // Stable lambda: recreated only when onMovieDetail or vod changes
            val onClick = remember(onMovieDetail, vod) {
                { onMovieDetail(vod.streamId, vod.containerExtension ?: "mp4", vod.name) }
            }
            // The click payload uses "mp4" whenever the stream has no container extension.
            VodSearchCard(vod, onClick)
        }
    }
}
