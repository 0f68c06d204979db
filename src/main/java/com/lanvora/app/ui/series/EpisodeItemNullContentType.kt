/*
 * Returns null for any item, so every item shares one content type.
 */
package com.lanvora.app.ui.series

object EpisodeItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
