package com.lanvora.app.data.repository

import com.lanvora.app.data.prefs.Credentials

/**
 * Crée la [ChannelsSource] adaptée aux identifiants (Xtream ou Stalker).
 * Met la source en cache tant que la signature (serveur, utilisateur, type) ne change pas.
 */
object ChannelsSourceFactory {

    @Volatile
    private var cachedSignature: String? = null
    @Volatile
    private var cachedSource: ChannelsSource? = null

    /**
     * Trailing slashes are trimmed so the same server with or without one reuses the cached
     * source; other credential fields are ignored.
     */
    private fun signature(creds: Credentials): String =
        "${creds.serverUrl.trimEnd('/')}|${creds.username}|${creds.isStalker}"

    /**
     * Synchronized so concurrent callers never build two sources for one signature.
     */
    @Synchronized
    fun create(creds: Credentials): ChannelsSource {
        val sig = signature(creds)
        cachedSource?.let { if (cachedSignature == sig) return it }

        val source: ChannelsSource = if (creds.isStalker) {
            StalkerChannelsSource(creds)
        } else {
            XtreamChannelsSource(creds)
        }
        cachedSignature = sig
        cachedSource = source
        return source
    }

    @Synchronized
    fun invalidate() {
        cachedSignature = null
        cachedSource = null
    }
}
