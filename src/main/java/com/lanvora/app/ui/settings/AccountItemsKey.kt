/*
 * Turns a per-account key function into an index-based one by applying it to items[index].
 */
package com.lanvora.app.ui.settings

import com.lanvora.app.data.prefs.SavedAccount

internal class AccountItemsKey(
    private val key: (SavedAccount) -> Any,
    private val items: List<SavedAccount>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
