/*
 * Maps a TV grid index to the key of the series at that index.
 */
package com.lanvora.app.ui.series

import com.lanvora.app.data.api.models.Series

class SeriesGridItemKey(
    private val key: Function1<Any?,Any>,
    private val items: List<Series>
) : Function1<Int,Any> {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
