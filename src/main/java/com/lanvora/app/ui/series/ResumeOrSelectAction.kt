/*
 * Decides what a click on an episode does. With more than one second of saved progress it opens a
 * resume prompt; otherwise it starts the episode from the beginning.
 */
package com.lanvora.app.ui.series

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvora.app.data.api.models.Episode

internal class ResumeOrSelectAction(
    private val ep: Episode,
    private val resumeChoice: MutableState<Triple<Episode, String, Long>?>,
    private val onEpisodeSelected: (String, String, String, Long) -> Unit,
    private val stateDelegate: State<EpisodesUiState>
) : () -> Unit {
    override fun invoke() {
        // Falls back to mp4 and a default title when the episode lacks them.
        val ext = ep.containerExtension ?: "mp4"
        val title = ep.title ?: "Episodio"
        val resumeMs = stateDelegate.value.resumeFor(ep.id)
        // Ask whether to resume only when more than a second was already watched
        if (resumeMs > 1000L) {
            // A non-null value opens the prompt; the title is not stored in it.
            resumeChoice.value = Triple(ep, ext, resumeMs)
        } else {
            // Also taken at exactly 1000 ms, which plays from 0.
            onEpisodeSelected(ep.id, ext, title, 0L)
        }
    }
}
