package com.lanvora.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.tv.foundation.lazy.list.TvLazyListScope
import com.lanvora.app.data.prefs.SavedAccount

/**
 * Function object that builds the settings list's account section; it passes every captured
 * value unchanged to accountSectionItems.
 */
internal class AccountSectionItems(
    private val state: SettingsUiState,
    private val model: SettingsViewModel,
    private val context: Context,
    private val onBack: () -> Unit,
    private val editing: MutableState<SavedAccount?>,
    private val onAddAccount: () -> Unit,
) : (TvLazyListScope) -> Unit {
    override fun invoke(scope: TvLazyListScope): Unit =
        accountSectionItems(state, model, context, onBack, editing, onAddAccount, scope)
}
