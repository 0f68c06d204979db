/*
 * Adapts a per-account content-type function to the index-based form a lazy list uses, by looking
 * up items[index].
 */
package com.lanvora.app.ui.settings

import com.lanvora.app.data.prefs.SavedAccount

internal class AccountItemsContentType(
    private val contentType: (SavedAccount) -> Any?,
    private val items: List<SavedAccount>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
