/*
 * Shows the live-TV search results as a header with the result count, followed by a horizontal TV
 * row of cards that reads its list from the shared search UI state. Each card gets a remembered
 * click lambda that hands the stream id and name back through onPlayLive.
 */
package com.lanvora.app.ui.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyRow

@Composable
internal fun SearchLiveSection(
    state: State<SearchUiState>,
    onPlayLive: (Int, String) -> Unit
) {
    Column {
        // An empty live list shows "0 risultati" and the row below it renders no cards.
        SectionHeader("LIVE TV", "${state.value.live.size} risultati")
        Spacer(Modifier.height(8.dp))
        TvLazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Reading the list once here means the count, the key lookup and each item body all
            // index the same list snapshot.
            val live = state.value.live
            items(
                count   = live.size,
                key     = { live[it].streamId },
                contentType = { _: Int -> null }
            ) { idx ->
                val stream = live[idx]
                // Stable lambda: recreated only when onPlayLive or stream changes
                val onClick = remember(onPlayLive, stream) {
                    { onPlayLive(stream.streamId, stream.name) }
                }
                LiveSearchCard(stream, onClick)
            }
        }
    }
}
