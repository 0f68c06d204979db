package com.lanvora.app.ui.channels

import com.lanvora.app.data.api.models.EpgProgram

/** contentType de l'item à l'index donné, calculé par [contentType]. */
internal class RightPreviewContentTypeFn(
    private val contentType: (EpgProgram) -> Any?,
    private val items: List<EpgProgram>
) : (Int) -> Any? {
    /**
     * index must be within [items]; a null from [contentType] is a valid type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
