package com.lanvora.app.player

import android.content.Context

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import java.util.concurrent.atomic.AtomicInteger

/**
 * Manager **SINGLETON** del player condiviso per i canali LIVE.
 *
 * Tiene UNA istanza di `ExoPlayer` viva (con il canale corrente) invece di
 * creare e rilasciare player ad ogni apertura.
 *
 * Logica chiave: `acquire(context, streamId, url)` riusa il player gia` in
 * playback se lo streamId coincide. Altrimenti imposta il nuovo `MediaItem`,
 * prepara, e fa partire.
 */
object SharedLivePlayer {

    @Volatile private var player: ExoPlayer? = null
    /**
     * -1 means nothing is loaded, so acquire always reloads for the first real streamId.
     */
    @Volatile var currentStreamId: Int = -1
        private set
    @Volatile var currentUrl: String? = null
        private set

    /**
     * Contatore dei consumer LIVE attivi: `addConsumer()` on bind e
     * `removeConsumer()` on unbind. Il player shared viene rilasciato SOLO
     * quando il contatore torna a 0.
     */
    private val consumerCount = AtomicInteger(0)

    /** Contatore incrementato ad ogni cambio dell'istanza del player condiviso. */
    @Volatile var generation: Int = 0
        /**
         * Bumped when a new player is built, when a different instance is registered, and when an
         * existing player is released. A holder can compare a stored value to learn its player was
         * replaced.
         */
        private set

    /** `true` quando l'utente ha una `PlayerActivity` fullscreen attiva. */
    @Volatile var fullscreenActive: Boolean = false

    /** Registra un consumer attivo. */
    @Synchronized fun addConsumer() {
        consumerCount.incrementAndGet()
    }

    /** Libera un consumer. */
    @Synchronized fun removeConsumer() {
        // An unmatched remove also reaches this branch; the count is reset to 0. With no player
        // left, internalRelease only clears the fields.
        val after = consumerCount.decrementAndGet()
        if (after <= 0) {
            // Difensivo: se il contatore va sotto 0 (unbind orfani da race) lo
            // riportiamo a 0 prima di rilasciare il player.
            consumerCount.set(0)
            internalRelease()
        }
    }

    /** Release interno del player condiviso; usato da `removeConsumer` (contatore = 0), `hardReset` e `releaseIfIdle`. */
    private fun internalRelease() {
        // Fields are cleared before stop/release, and runCatching swallows their exceptions, so
        // the state is reset even if release throws.
        val old = player
        player = null
        currentStreamId = -1
        currentUrl = null
        if (old != null) generation++
        if (old != null) {
            runCatching { old.stop() }
            runCatching { old.release() }
        }
    }

    /** Rilascia il player condiviso e azzera i riferimenti cached. */
    @Synchronized fun hardReset() {
        internalRelease()
    }

    /**
     * Registra un `ExoPlayer` esterno come player condiviso sul relativo
     * streamId/url.
     *
     * Idempotente: se stesso player gia registrato, aggiorna solo `currentStreamId`
     * e `currentUrl`. Si occupa anche di `release` del vecchio player in `shared`
     * (se e' una promozione nuova) per evitare leak.
     */
    @Synchronized fun registerActive(p: ExoPlayer, streamId: Int, url: String) {
        // The caller hands over ownership of p. If p is the same instance, only the ids change and
        // generation stays the same.
        val old = player
        if (old != null && old !== p) {
            runCatching { old.stop() }
            runCatching { old.release() }
        }
        if (player !== p) generation++
        player = p
        currentStreamId = streamId
        currentUrl = url
    }

    /**
     * Centralizza la creazione e l'acquisizione del player condiviso.
     *  - Se il player e' null costruisce una **NUOVA** istanza tramite `FastZapPlayer.build()`.
     *  - Altrimenti, prova a riutilizzare la stessa istanza del Player.
     *  - Se lo streamId cambia o il player non ha contenuto pronto, re-imposta il
     *    `MediaItem` e chiama `prepare()`.
     */
    @Synchronized fun acquire(context: Context, streamId: Int, url: String): ExoPlayer {
        var p = player
        var needsPrepare = false

        if (p == null) {
            // Il player è stato rilasciato o non è mai stato inizializzato, ne creiamo uno nuovo
            p = FastZapPlayer.build(context)
            player = p
            generation++
            needsPrepare = true
        } else {
            // Player senza MediaItem o in stato IDLE (o non interrogabile): va ripreparato
            val isDead = p.mediaItemCount == 0 || runCatching { p.playbackState == Player.STATE_IDLE }.getOrDefault(true)
            // A player in STATE_IDLE (after stop or an error) or with no item cannot play. A
            // failing state query is also treated as idle.
            if (isDead) {
                needsPrepare = true
            }
        }

        val s = p!!
        // For the same stream on a live player nothing is reloaded, so the current buffer is kept.
        if (currentStreamId != streamId || needsPrepare) {
            currentStreamId = streamId
            currentUrl = url
            s.setMediaItem(FastZapPlayer.createTsMediaItem(url))
            s.prepare()
            s.playWhenReady = true
            // Volume is reset to 1 on every reload, undoing any lower value set on the shared
            // instance.
            s.volume = 1f
        } else {
            // The stored URL changes but the playing item is not reloaded.
            currentUrl = url
            if (!s.isPlaying) {
                s.playWhenReady = true
            }
        }
        return s
    }

    /** Restituisce il player condiviso o null. */
    @Synchronized fun peek(): ExoPlayer? = player

    /**
     * Restituisce il player **gia in playback sullo stesso streamId** o `null`.
     *
     * Differenza da `acquire(context, streamId, url)`: questo NON effettua reload di
     * MediaItem ne' crea un player - usa SOLO riuso istantaneo.
     */
    @Synchronized fun tryReuse(streamId: Int): ExoPlayer? {
        val p = player ?: return null
        // Unlike acquire, the playback state is not checked: an idle or failed player is still
        // returned.
        return if (currentStreamId == streamId) p else null
    }

    /** Indica se il player indicato e' quello condiviso dal manager. */
    @Synchronized fun owns(p: ExoPlayer?): Boolean = p != null && player === p

    /** Esegue un release vero e proprio (es. logout, o cleanup esplicito). */
    @Synchronized fun releaseIfIdle() {
        // Releases whatever consumerCount is; the counter itself is left unchanged.
        internalRelease()
    }
}
