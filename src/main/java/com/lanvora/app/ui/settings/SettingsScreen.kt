/*
 * Hosts the settings screen: a row of tabs, one per SettingsSection entry, picks which items fill
 * the lazy column below. All data comes from SettingsViewModel's state flow; the screen reads it,
 * forwards actions, and draws two dialogs over the content. The PIN prompt follows
 * state.showPinDialog, and the account editor follows the local editing holder that account rows
 * set. Two effects react to state: one shows and then consumes confirmation toasts, the other
 * calls onSignOut once the account list becomes empty after it had entries.
 */
package com.lanvora.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.TvLazyListScope
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.lanvora.app.data.prefs.SavedAccount
import com.lanvora.app.ui.theme.BackgroundDark
import com.lanvora.app.ui.theme.PassionRed
import com.lanvora.app.ui.theme.SurfaceDark

/**
 * Impostazioni: schede delle sezioni in alto, contenuto della sezione scelta sotto.
 * [onAddAccount] apre il login per aggiungere una lista; [onSignOut] quando non resta nessun account.
 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAddAccount: () -> Unit,
    onSpeedTest: () -> Unit,
    onBouquet: () -> Unit,
    onMultiView: () -> Unit,
    onSignOut: () -> Unit,
    model: SettingsViewModel = viewModel(),
) {
    // collectAsStateWithLifecycle pauses collection while the screen is below STARTED, and every
    // new state recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Kept as a MutableState rather than a delegated var so it can be passed into the account
    // section. A row's edit action sets it, and the dialog at the end of this function reads it.
    val editing = remember { mutableStateOf<SavedAccount?>(null) }
    // Selected tab. It starts on ACCOUNT and is kept only while the screen stays composed.
    var section by remember { mutableStateOf(SettingsSection.ACCOUNT) }

    // Back is intercepted for the whole screen, so system back always goes through onBack.
    BackHandler(onBack = onBack)

    // Messaggio di conferma: mostrato una volta, poi consumato.
    LaunchedEffect(state.confirmMessage) {
        // Keyed on the message, so each new message restarts the effect. Consuming it sets it back
        // to null, which reruns the effect with nothing to show.
        state.confirmMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
            model.consumeConfirmMessage()
        }
    }

    // Nessun account rimasto dopo averne avuti (rimozione o logout): si esce.
    var hadAccounts by remember { mutableStateOf(false) }
    // Keyed on isEmpty, so it runs on entry and on each switch between empty and non-empty.
    // Example: starting with two accounts sets hadAccounts; deleting both flips the key and
    // onSignOut runs. If the list starts empty, hadAccounts is false and nothing happens.
    LaunchedEffect(state.accounts.isEmpty()) {
        if (state.accounts.isNotEmpty()) hadAccounts = true else if (hadAccounts) onSignOut()
    }

    Column(Modifier.fillMaxSize().background(BackgroundDark).padding(24.dp)) {
        Text("IMPOSTAZIONI", color = PassionRed, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.size(12.dp))
        // Tabs follow the order of SettingsSection.entries. Clicking a tab only changes section,
        // which swaps the column's content.
        TvLazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(SettingsSection.entries.size) { i ->
                val s = SettingsSection.entries[i]
                SectionTab(s, selected = s == section) { section = s }
            }
        }
        Spacer(Modifier.size(16.dp))
        // weight(1f) gives the list all the height below the title and tabs, so it scrolls inside
        // the screen.
        TvLazyColumn(
            modifier = Modifier.fillMaxWidth().weight(1f),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only the chosen section's items are emitted, so switching tabs replaces the list's
            // content.
            when (section) {
                SettingsSection.ACCOUNT ->
                    AccountSectionItems(state, model, context, onBack, editing, onAddAccount)(this)
                SettingsSection.MULTIVIEW -> item {
                    ActionRow(Icons.Rounded.GridView, "Multi-view 2×2", "Guarda fino a 4 canali insieme", onClick = onMultiView)
                }
                SettingsSection.APPEARANCE -> item { AppearanceGridDensityItem(model) }
                SettingsSection.SECURITY -> {
                    item { SecurityPinItem(state, model) }
                    item { SecuritySectionParentalPinItem(state, model)(this) }
                }
                SettingsSection.TOOLS -> {
                    item { ToolsSpeedtestItem(onSpeedTest)(this) }
                    item { ToolsBouquetItem(onBouquet)(this) }
                    item { ToolsSportTrackerItem(state, model)(this) }
                }
                SettingsSection.INFO -> item {
                    // onClick is empty; the row only shows the version.
                    ActionRow(Icons.Rounded.Info, "LanvoRa", "Versione ${state.appVersion}", onClick = {})
                }
            }
        }
    }

    if (state.showPinDialog) {
        // Parental actions get their own prompt title, and every other PIN action uses the generic
        // one.
        val title = when (state.pinAction) {
            PinAction.CLEAR_PARENTAL, PinAction.CHANGE_PARENTAL -> "Inserisci il PIN parental"
            else -> "Inserisci il PIN"
        }
        // Submit and dismiss both go to the view model, which owns showPinDialog and so decides
        // when the dialog closes.
        PinDialog(title = title, onSubmit = { model.submitPin(it) }, onDismiss = { model.dismissPinDialog() })
    }
    // For preset and MAC accounts, the server, user and password from the dialog are dropped and
    // only the name is passed on. In every case, editing is cleared after save or dismiss.
    editing.value?.let { acc ->
        AccountEditDialog(
            account = acc,
            onDismiss = { editing.value = null },
            onSave = { name, server, user, pass ->
                // Preset e MAC: si cambia solo il nome.
                if (acc.isPreset || acc.isStalker) model.renameAccount(acc.id, name)
                else model.updateAccount(acc.id, name, server, user, pass)
                editing.value = null
            },
        )
    }
}

/** Sezione Account: conteggio, una riga per lista salvata, aggiungi, esci da tutti. */
internal fun accountSectionItems(
    state: SettingsUiState,
    model: SettingsViewModel,
    context: Context,
    onBack: () -> Unit,
    editing: MutableState<SavedAccount?>,
    onAddAccount: () -> Unit,
    scope: TvLazyListScope,
) {
    // Items are added in a fixed order: count header, one row per account, add button, logout. The
    // row content is built once here and reused for every index.
    val accounts = state.accounts
    val row = AccountItemContent(accounts, state, model, context, onBack, editing)
    scope.item { AccountCountText(state) }
    // The key selector uses each account's id, so rows keep their identity when the list is
    // reordered or shortened.
    scope.items(
        count = accounts.size,
        key = AccountItemsKey({ it.id }, accounts),
        contentType = AccountItemsContentType(AccountItemsNullContentType, accounts),
    ) { i -> with(row) { Content(i) } }
    scope.item { AccountAddItem(onAddAccount) }
    scope.item { AccountLogoutItem(model) }
}

/**
 * Tab chip: when selected but not focused it shows translucent red with bold text; when focused it
 * shows full red and scales by 5%. This keeps focus and selection distinguishable.
 */
@Composable
private fun SectionTab(section: SettingsSection, selected: Boolean, onClick: () -> Unit) {
    Surface(
        onClick = onClick,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (selected) PassionRed.copy(alpha = 0.25f) else SurfaceDark,
            contentColor = Color.White,
            focusedContainerColor = PassionRed, focusedContentColor = Color.White,
        ),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(10.dp)),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        Row(Modifier.padding(horizontal = 14.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(section.icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
            Spacer(Modifier.width(8.dp))
            Text(
                section.title, color = Color.White, fontSize = 14.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
