package com.lanvora.app.ui.home

// Default key selector: items get no explicit key.
private object RecentCarouselNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
