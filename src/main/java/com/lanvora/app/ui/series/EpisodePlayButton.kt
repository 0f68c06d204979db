package com.lanvora.app.ui.series

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvora.app.data.api.models.Episode

internal class EpisodePlayButton(
    private val onEpisodeSelected: (String, String, String, Long) -> Unit,
    private val ep: Episode,
    private val ext: String,
    private val title: String,
    private val resumeMs: Long,
    private val resumeChoice: MutableState<Triple<Episode, String, Long>?>
) {
    /**
     * Same flow as the restart button: plays from resumeMs, then sets resumeChoice to null to close
     * the prompt.
     */
    @Composable
    operator fun invoke() {
        TextButton(
            onClick = {
                onEpisodeSelected(ep.id, ext, title, resumeMs)
                resumeChoice.value = null
            },
            content = `ComposableSingletons$EpisodesScreenKt`.resumeLabel
        )
    }
}
