/*
 * Binds an episode to a callback; invoking it passes that episode to the callback.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Episode

internal class EpisodeClickAction(
    private val onEpisodeClick: (Episode) -> Unit,
    private val ep: Episode
) : () -> Unit {
    override fun invoke() {
        onEpisodeClick(ep)
    }
}
