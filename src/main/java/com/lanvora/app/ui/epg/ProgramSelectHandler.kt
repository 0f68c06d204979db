/*
 * Handles a tap on a programme by selecting it in the view model. It starts the channel only if
 * the programme is live at the current time.
 */
package com.lanvora.app.ui.epg

import androidx.compose.runtime.MutableLongState
import com.lanvora.app.data.api.models.EpgProgram
import com.lanvora.app.data.api.models.LiveStream

internal class ProgramSelectHandler(
    private val vm: EpgGuideViewModel,
    private val onPlayChannel: (Int, String) -> Unit,
    private val ch: LiveStream,
    private val nowDelegate: MutableLongState,
) : (EpgProgram) -> Unit {
    override fun invoke(prog: EpgProgram) {
        vm.selectProgram(prog)
        // The shared clock is read at tap time, because the handler is remembered across
        // recompositions.
        if (prog.isLive(nowDelegate.longValue)) onPlayChannel(ch.streamId, ch.name)
    }
}
