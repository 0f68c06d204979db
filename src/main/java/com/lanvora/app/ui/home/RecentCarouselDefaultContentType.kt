package com.lanvora.app.ui.home

// Default content type selector: items get no content type.
internal object RecentCarouselDefaultContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
