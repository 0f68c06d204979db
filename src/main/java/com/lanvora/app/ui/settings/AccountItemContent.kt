/*
 * Binds one saved account from items to an AccountRow in a TV lazy list. Switching activates it
 * through the view model, shows a toast and calls onBack. Editing puts it into the shared editing
 * state, and deleting only sends a removal request.
 */
package com.lanvora.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.lanvora.app.data.prefs.SavedAccount

class AccountItemContent(
    private val items: List<SavedAccount>,
    private val state: SettingsUiState,
    private val vm: SettingsViewModel,
    private val ctx: Context,
    private val onBack: () -> Unit,
    private val editing: MutableState<SavedAccount?>,
) {
    @Composable
    fun TvLazyListItemScope.Content(index: Int) {
        // Throws if index is outside items.
        val acc = items[index]
        AccountRow(
            account = acc, active = acc.id == state.activeId,
            onSwitch = {
                vm.switchTo(acc.id); Toast.makeText(ctx, "Lista \"${acc.displayLabel}\" attiva", Toast.LENGTH_SHORT).show(); onBack()
            },
            onEdit = { editing.value = acc },
            onDelete = { vm.requestRemoveAccount(acc.id) },
        )
    }
}
