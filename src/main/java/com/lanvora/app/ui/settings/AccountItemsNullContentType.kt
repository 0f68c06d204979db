/*
 * Content-type function that ignores its account argument and always returns null.
 */
package com.lanvora.app.ui.settings

import com.lanvora.app.data.prefs.SavedAccount

internal object AccountItemsNullContentType : (SavedAccount?) -> Nothing? {
    override fun invoke(account: SavedAccount?): Nothing? = null
}
