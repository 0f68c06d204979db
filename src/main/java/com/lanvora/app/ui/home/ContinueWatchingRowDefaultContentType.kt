package com.lanvora.app.ui.home

// Default content type of the continue-watching row items: none.
object ContinueWatchingRowDefaultContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        // A null type puts every item into one shared reuse pool.
        return null
    }
}
