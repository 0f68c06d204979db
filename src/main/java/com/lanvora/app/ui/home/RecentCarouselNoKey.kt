package com.lanvora.app.ui.home

// Default key selector: items get no explicit key.
internal object RecentCarouselNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
