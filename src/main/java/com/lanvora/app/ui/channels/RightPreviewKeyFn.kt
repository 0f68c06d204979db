package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.EpgProgram

/** Clé de l'item à l'index donné, calculée par [key]. */
internal class RightPreviewKeyFn(
    private val key: (EpgProgram) -> Any,
    private val items: List<EpgProgram>
) : (Int) -> Any {
    /**
     * index must be within [items]; keys from [key] must be unique across the list.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
