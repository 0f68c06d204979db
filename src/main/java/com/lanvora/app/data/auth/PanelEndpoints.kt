package com.lanvora.app.data.auth

import com.lanvora.app.data.api.XtreamClient

/**
 * I due pannelli preset: l'account salva il nome del preset ("@PRESET_*"), l'indirizzo si risolve
 * a ogni login. Gli indirizzi non stanno nel codice: vengono dal setting `lanvora.hosts` (chiavi
 * `@PRESET_SUSHI` / `@PRESET_PASSION`, vedi XtreamClient); senza setting un preset risolve a "".
 */
object PanelEndpoints {
    private const val SUSHI = "@PRESET_SUSHI"
    private const val PASSION = "@PRESET_PASSION"

    fun isPreset(serverUrl: String): Boolean = serverUrl == SUSHI || serverUrl == PASSION

    fun presetLabel(serverUrl: String): String? = when (serverUrl) {
        SUSHI -> "Sushi"
        PASSION -> "Passion"
        else -> null
    }

    /** Un preset diventa il suo URL; ogni altro indirizzo resta com'è. */
    fun resolveServerUrl(serverUrl: String): String =
        if (isPreset(serverUrl)) XtreamClient.hostOverrides()[serverUrl].orEmpty() else serverUrl

    fun sushiUrl(): String = resolveServerUrl(SUSHI)

    fun passionUrl(): String = resolveServerUrl(PASSION)
}
