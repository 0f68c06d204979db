/*
 * Drives the login screen for two account kinds, Xtream-style server credentials and Stalker/MAG
 * portals identified by a MAC address. Each login method validates its input, normalizes the URL
 * through the companion's normalizeHttpUrl, sets Loading, then runs the network check in
 * viewModelScope. Only on success are the credentials persisted to UserPrefs and a default logout
 * PIN ensured, before state becomes Success. The UI observes state and must call consumeSuccess
 * after handling Success so it is not handled again.
 */
package com.lanvora.app.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanvora.app.data.api.XtreamClient
import com.lanvora.app.data.auth.PanelEndpoints
import com.lanvora.app.data.prefs.Credentials
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.data.repository.StalkerChannelsSource
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * LoginViewModel
 * ==============
 * Gestisce l'autenticazione utente verificando:
 * 1. Xtream Codes — autenticazione sul server
 * 2. Stalker/MAG  — handshake con il portale
 *
 * Al successo salva le credenziali.
 */
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Preferences store shared by both login paths for saving credentials and reading or writing
     * the logout PIN.
     */
    private val prefs = UserPrefs.get(application)

    // ---- Stato login ----
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    /**
     * Read-only view of _state; only this class writes it.
     */
    val state: StateFlow<LoginState> = _state.asStateFlow()

    /**
     * Only a Success value is reset to Idle; Loading and Error are left unchanged.
     */
    fun consumeSuccess() {
        if (_state.value is LoginState.Success) _state.value = LoginState.Idle
    }

    // =========================
    // LOGIN XTREAM CODES
    // =========================

    fun loginXtream(serverUrl: String, port: String, username: String, password: String) {
        // Blank input fails immediately without launching a request; the port may be blank.
        if (serverUrl.isBlank() || username.isBlank() || password.isBlank()) {
            _state.value = LoginState.Error("Compila tutti i campi")
            return
        }

        val finalUrl: String
        val storedUrl: String
        // For a preset, the preset name is what gets saved while the request goes to its resolved
        // URL, and the port field is ignored.
        if (PanelEndpoints.isPreset(serverUrl.trim())) {
            // Preset: si salva il nome del preset, ma ci si collega all'URL risolto
            storedUrl = serverUrl.trim()
            finalUrl = PanelEndpoints.resolveServerUrl(storedUrl)
        } else {
            val cleanUrl = serverUrl.trim().removeSuffix("/").removeSuffix("/stalker_portal")
            val cleanPort = port.trim().takeIf { it.isNotBlank() }
            finalUrl = normalizeHttpUrl(cleanUrl, cleanPort)
            storedUrl = finalUrl
        }

        _state.value = LoginState.Loading
        viewModelScope.launch {
            try {
                val response = XtreamClient.api(finalUrl).authenticate(username, password)
                // This rejects only when auth is not 1 and status is not "Active", so either one
                // lets the response through to the status check below.
                if (response.userInfo?.auth != 1 && response.userInfo?.status != "Active") {
                    _state.value = LoginState.Error(
                        response.userInfo?.message ?: "Credenziali non valide"
                    )
                    return@launch
                }
                val status = response.userInfo?.status
                // Together with the check above: a null status needs auth 1, while any non-null
                // status other than "Active" is rejected even when auth is 1.
                if (status != null && status != "Active") {
                    _state.value = LoginState.Error(
                        "Abbonamento non attivo: $status"
                    )
                    return@launch
                }
                // Salva le credenziali
                prefs.saveCredentials(Credentials(
                    authMode   = "xtream",
                    serverUrl  = storedUrl,
                    username   = username,
                    password   = password
                ))
                // Runs only after credentials are saved.
                ensureDefaultPin()
                _state.value = LoginState.Success
            } catch (e: Exception) {
                val msg = e.message ?: "sconosciuto"
                val friendly = when {
                    // Matches substrings of the exception message in order, so a message
                    // containing both "404" and "timeout" gets the 404 text.
                    msg.contains("404") -> {
                        "URL server non corretto (HTTP 404). " +
                            "Scrivi solo IP e porta, es. http://iltuodominio " +
                            "— senza /c o altri path."
                    }
                    msg.contains("timeout", ignoreCase = true) ->
                        "Il server non risponde (timeout). Verifica URL e connessione internet."
                    msg.contains("connect", ignoreCase = true) ->
                        "Impossibile collegarsi al server. Controlla URL e porta."
                    else ->
                        "Errore di connessione: $msg"
                }
                _state.value = LoginState.Error(friendly)
            }
        }
    }

    // =========================
    // LOGIN STALKER PORTAL
    // =========================

    fun loginStalker(portalUrl: String, mac: String) {
        if (portalUrl.isBlank() || mac.isBlank()) {
            _state.value = LoginState.Error("Compila URL portale e MAC")
            return
        }

        val cleanUrl = normalizePortalUrl(portalUrl)
        // The uppercased MAC is sent as the username with an empty password.
        val cleanMac = mac.uppercase().trim()

        _state.value = LoginState.Loading
        viewModelScope.launch {
            try {
                val draftCreds = Credentials(
                    authMode = "stalker", serverUrl = cleanUrl, username = cleanMac, password = ""
                )
                // The returned Result either carries a token or a failure whose message is shown
                // to the user.
                val authResult = StalkerChannelsSource(draftCreds).ensureAuthenticated()
                // onFailure is inline, so return@launch ends the coroutine and getOrThrow below
                // only runs on success.
                authResult.onFailure { err ->
                    _state.value = LoginState.Error(
                        err.message ?: "Handshake fallito: controlla che il MAC sia registrato sul pannello"
                    )
                    return@launch
                }
                val token = authResult.getOrThrow()
                // The saved credentials are the draft plus the token from the handshake.
                prefs.saveCredentials(draftCreds.copy(token = token))
                ensureDefaultPin()
                _state.value = LoginState.Success
            } catch (e: Exception) {
                _state.value = LoginState.Error("Errore Stalker: ${e.message ?: "sconosciuto"}")
            }
        }
    }

    // =========================
    // HELPERS
    // =========================

    private suspend fun ensureDefaultPin() {
        // first() reads the stored PIN once instead of collecting the flow.
        val current = prefs.logoutPinFlow.first()
        // An existing non-blank PIN is never overwritten.
        if (current.isNullOrBlank()) prefs.setLogoutPin("1111")
    }

    companion object {

        /**
         * Accetta: "http://host", "host:8080", "http://host:8080", "host/path"
         * Se non indica una porta, non ne aggiunge; :80 (http) e :443 (https) vengono omesse.
         *
         * @param portOverride se valorizzato e non vuoto, sostituisce la porta nell'URL (es. campo "Porta" nel form Xtream).
         */
        fun normalizeHttpUrl(raw: String, portOverride: String? = null): String {
            var s = raw.trim()
            if (!s.startsWith("http://") && !s.startsWith("https://")) {
                s = "http://$s"
            }
            // The scheme prefix is guaranteed by the lines above, so indexOf never returns -1
            // here.
            val schemeEnd = s.indexOf("://") + 3
            val scheme = s.substring(0, schemeEnd)
            val rest = s.substring(schemeEnd)
            val slash = rest.indexOf('/')
            val hostPort = if (slash >= 0) rest.substring(0, slash) else rest
            val path = if (slash >= 0) rest.substring(slash) else ""
            // Requiring an index above 0 means only a colon after at least one host character
            // counts as a port separator.
            val hasPort = hostPort.lastIndexOf(':') > 0
            val host = if (hasPort) hostPort.substringBeforeLast(':') else hostPort
            val port = if (hasPort) hostPort.substringAfterLast(':') else ""
            val effectivePort = if (!portOverride.isNullOrBlank()) portOverride else port
            val isStandard = (scheme == "http://" && effectivePort == "80") || (scheme == "https://" && effectivePort == "443")
            val authority = buildString {
                append(host)
                when {
                    isStandard -> { /* stesso host, senza :80 / :443 */ }
                    effectivePort.isNotBlank() -> append(':').append(effectivePort)
                }
            }
            val urlOut = "$scheme$authority$path"
            return if (urlOut.endsWith("/")) urlOut else "$urlOut/"
        }

        /** Portale Stalker / MAG: stessa logica host + porta di [normalizeHttpUrl]. */
        fun normalizePortalUrl(raw: String): String =
            normalizeHttpUrl(raw)
    }
}
