/*
 * Backs the settings screen by merging five preference flows into one SettingsUiState and turning
 * user actions into preference writes, most followed by a one-shot confirmation message. Sensitive
 * actions use two steps: a request method opens the PIN dialog and records a pinAction (plus an
 * account id for removal), then submitPin checks the typed PIN and runs that action. The UI clears
 * the message and the parental verify flag through the consume methods once it has shown them.
 * Every update replaces the whole state with a copy of the current value, so fields a step does
 * not name are kept.
 */
package com.lanvora.app.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.prefs.UserPrefs
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.launch

// App version shown in Settings.
private const val APP_VERSION = "6.10"

class SettingsViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = UserPrefs.get(app)

    /**
     * Until the combined preferences first emit, the state holds only the app version and the data
     * class defaults.
     */
    private val _state = MutableStateFlow(SettingsUiState(appVersion = APP_VERSION))
    val state: StateFlow<SettingsUiState> = _state.asStateFlow()

    init {
        // combine emits only after all five flows have produced a value, then again on any later
        // change. The copy leaves dialog and message fields untouched, so preference updates never
        // close an open PIN dialog.
        combine(
            prefs.accountsFlow,
            prefs.logoutPinFlow,
            prefs.languageFlow,
            prefs.sportTrackerFlow,
            prefs.parentalPinFlow
        ) { accountsStore, pin, lang, sportEnabled, parentalPin ->
            _state.value = _state.value.copy(
                accounts = accountsStore.accounts.sortedByDescending { it.addedAt },
                activeId = accountsStore.activeId,
                language = lang,
                hasLogoutPin = !pin.isNullOrBlank(),
                hasParentalPin = !parentalPin.isNullOrBlank(),
                sportTrackerEnabled = sportEnabled
            )
        }.launchIn(viewModelScope)
    }

    // ── Parental lock ──────────────────────────────────────────────────────
    fun setParentalPin(pin: String) {
        // Keeps digits only and at most six of them, e.g. "12a-345678" becomes "123456". If
        // nothing survives, the empty string is written and the message reports removal.
        val clean = pin.filter { it.isDigit() }.take(6)
        viewModelScope.launch {
            prefs.setParentalPin(clean)
            _state.value = _state.value.copy(confirmMessage = if (clean.isBlank()) "PIN Parental rimosso" else "PIN Parental salvato")
        }
    }

    fun requestClearParentalPin() {
        _state.value = _state.value.copy(showPinDialog = true, pinAction = PinAction.CLEAR_PARENTAL)
    }

    fun requestChangeParentalPin() {
        _state.value = _state.value.copy(showPinDialog = true, pinAction = PinAction.CHANGE_PARENTAL)
    }

    /** Clears the parental re-verify flag once the UI has handled it */
    fun consumeParentalVerify() {
        // Without this reset, the verify flag would stay true and retrigger the new-PIN flow on
        // the next state emission.
        _state.value = _state.value.copy(parentalVerifyPassed = false)
    }

    // ── Sport tracker ──────────────────────────────────────────────────────
    fun toggleSportTracker() {
        viewModelScope.launch {
            // Reads the stored value once rather than the state field, so the flip is based on
            // what is persisted even before combine has emitted.
            val current = prefs.sportTrackerFlow.first()
            prefs.setSportTracker(!current)
            _state.value = _state.value.copy(confirmMessage = if (!current) "Sport tracker attivato" else "Sport tracker disattivato")
        }
    }

    fun switchTo(accountId: String) {
        // The row closes settings right after (onBack): NonCancellable keeps the VM's clearing from
        // cancelling the write halfway.
        viewModelScope.launch(NonCancellable) { prefs.setActive(accountId) }
    }

    fun showConfirm(message: String) {
        _state.value = _state.value.copy(confirmMessage = message)
    }

    fun renameAccount(accountId: String, label: String) {
        viewModelScope.launch { prefs.renameAccount(accountId, label) }
    }

    fun updateAccount(accountId: String, label: String, serverUrl: String, username: String, password: String) {
        viewModelScope.launch {
            prefs.updateAccount(accountId, label, serverUrl, username, password)
            _state.value = _state.value.copy(confirmMessage = "Account aggiornato")
        }
    }

    /** PIN-protected removal of a single account */
    fun requestRemoveAccount(accountId: String) {
        // The account id is held in state until submitPin consumes it or the dialog is dismissed.
        _state.value = _state.value.copy(
            showPinDialog = true,
            pinAction = PinAction.REMOVE_ACCOUNT,
            pendingAccountId = accountId
        )
    }

    /**
     * Reached only from submitPin, after the PIN has matched.
     */
    private fun doRemoveAccount(accountId: String) {
        viewModelScope.launch {
            prefs.removeAccount(accountId)
            _state.value = _state.value.copy(confirmMessage = "Account rimosso")
        }
    }

    fun requestLogout() {
        // With no logout PIN set, logout runs at once and no dialog appears.
        if (_state.value.hasLogoutPin) {
            _state.value = _state.value.copy(showPinDialog = true, pinAction = PinAction.LOGOUT)
        } else {
            doLogoutAll()
        }
    }

    private fun doLogoutAll() {
        viewModelScope.launch {
            prefs.clearAllAccounts()
            _state.value = _state.value.copy(confirmMessage = "Uscito da tutti gli account")
        }
    }

    fun setLanguage(lang: String) {
        viewModelScope.launch { prefs.setLanguage(lang) }
    }

    /** Save/clear the app-wide PIN directly from Settings. Blank / empty = remove PIN. */
    fun setPin(newPin: String) {
        val clean = newPin.filter { it.isDigit() }.take(6)
        viewModelScope.launch {
            prefs.setLogoutPin(clean)
            _state.value = _state.value.copy(confirmMessage = if (clean.isBlank()) "PIN rimosso" else "PIN salvato")
        }
    }

    // Request PIN to remove PIN protection (so you can't remove it without the current one)
    fun clearPin() {
        // Does nothing when no logout PIN is stored.
        if (_state.value.hasLogoutPin) {
            _state.value = _state.value.copy(showPinDialog = true, pinAction = PinAction.CLEAR_PIN)
        }
    }

    fun submitPin(pin: String) {
        viewModelScope.launch {
            // REMOVE_ACCOUNT has no dedicated PIN setup; if no PIN configured, falls back to "0000"
            var realPin = prefs.logoutPinFlow.first() ?: ""
            // The action is read after the suspending read above. LOGOUT and CLEAR_PIN compare
            // against the logout PIN, and both parental actions compare against the parental PIN
            // instead.
            when (_state.value.pinAction) {
                PinAction.REMOVE_ACCOUNT -> if (realPin.isBlank()) realPin = "0000"
                PinAction.CLEAR_PARENTAL, PinAction.CHANGE_PARENTAL -> {
                    realPin = prefs.parentalPinFlow.first() ?: ""
                }
                else -> {}
            }
            if (pin == realPin) {
                when (_state.value.pinAction) {
                    // The pending id is captured here before the reset below sets it to null. The
                    // removal itself runs in its own coroutine.
                    PinAction.REMOVE_ACCOUNT -> _state.value.pendingAccountId?.let { doRemoveAccount(it) }
                    PinAction.LOGOUT -> doLogoutAll()
                    // Written inline without a confirmation message. The cleared hasLogoutPin then
                    // arrives through the combined flow.
                    PinAction.CLEAR_PIN -> prefs.setLogoutPin("")
                    PinAction.CLEAR_PARENTAL -> setParentalPin("")
                    PinAction.CHANGE_PARENTAL -> {
                        // PIN verified → trigger "Setup New PIN" flow
                        _state.value = _state.value.copy(parentalVerifyPassed = true)
                    }
                    else -> {}
                }
                // Every matched action ends here, closing the dialog and forgetting the pending
                // action and account.
                _state.value = _state.value.copy(showPinDialog = false, pinAction = PinAction.NONE, pendingAccountId = null)
            } else {
                // A wrong PIN also discards the pending action, so the user must start the request
                // again.
                _state.value = _state.value.copy(showPinDialog = false, pinAction = PinAction.NONE, pendingAccountId = null, confirmMessage = "PIN errato")
            }
        }
    }

    fun dismissPinDialog() {
        _state.value = _state.value.copy(showPinDialog = false, pinAction = PinAction.NONE, pendingAccountId = null)
    }

    fun consumeConfirmMessage() {
        // Clearing makes the message one-shot, so it is not shown again on later state emissions.
        _state.value = _state.value.copy(confirmMessage = null)
    }
}
