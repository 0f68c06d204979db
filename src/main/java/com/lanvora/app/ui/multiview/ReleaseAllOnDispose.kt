/*
 * Disposal handler that calls releaseAll on the view model.
 */
package com.lanvora.app.ui.multiview

import androidx.compose.runtime.DisposableEffectResult

class ReleaseAllOnDispose(
    private val vm: MultiViewModel
): DisposableEffectResult {
    override fun dispose() = vm.releaseAll()
}
