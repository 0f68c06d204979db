/*
 * Maps a grid index to the content type of the series at that index using the captured per-item
 * function.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Series

class MobileSeriesContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Series>,
) : Function1<Int,Any?> {
    override fun invoke(index: Int): Any? = this.contentType.invoke(this.items.get(index))
}
