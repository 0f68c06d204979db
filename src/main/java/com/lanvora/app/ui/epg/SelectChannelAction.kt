/*
 * When invoked, selects this channel by its stream id in the view model.
 */
package com.lanvora.app.ui.epg

import com.lanvora.app.data.api.models.LiveStream

internal class SelectChannelAction(
    private val vm: EpgGuideViewModel,
    private val ch: LiveStream,
) : () -> Unit {
    override fun invoke() {
        vm.selectChannel(ch.streamId)
    }
}
