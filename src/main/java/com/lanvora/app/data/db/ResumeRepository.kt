package com.lanvora.app.data.db

import android.content.Context
import com.lanvora.app.data.auth.PanelEndpoints
import com.lanvora.app.data.prefs.UserPrefs
import com.lanvora.app.util.AccountKey
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

/**
 * Thin repository over [ResumeDao] that ALSO owns a one-shot migration
 * of the legacy UserPrefs-based resume map to Room.
 *
 * Multi-account hardening: le visioni sono per-account. Tutti gli accessi al DB
 * sono filtrati per `accountKey` dell'account attivo.
 */
class ResumeRepository(context: Context) {
    private val dao = AppDatabase.get(context).resumeDao()
    private val prefs = UserPrefs.get(context)
    private val migrationDone = AtomicBoolean(false)
    private val adozioneFatta = AtomicBoolean(false)
    private val rimappaturaFatta = AtomicBoolean(false)

    /** Chiave dell'account attivo, dopo aver rimappato le chiavi vecchie. */
    private suspend fun accountCorrente(): String {
        // The remap runs before the key is read, so lookups find rows that were just moved to the
        // new key.
        rimappaChiaviVecchie()
        return prefs.accountKeyFlow.first()
    }

    /** Riesegue [blocco] con la nuova chiave ogni volta che l'account attivo cambia. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private fun <T> perAccount(blocco: (String) -> Flow<T>): Flow<T> =
        prefs.accountKeyFlow
            .distinctUntilChanged()
            .flatMapLatest { acc ->
                rimappaChiaviVecchie()
                // flatMapLatest cancels the previous account's query, so rows from the old account
                // never reach collectors after a switch.
                blocco(acc)
            }

    /**
     * Sposta le visioni salvate con le chiavi vecchie (url grezzo o risolto)
     * sulla chiave attuale di ogni account. Una volta sola; se fallisce si ritenta.
     */
    private suspend fun rimappaChiaviVecchie() {
        // The flag is claimed before any work, so concurrent callers skip instead of renaming
        // twice. Only a failure in the outer block (such as reading the accounts) clears it for a
        // retry. A single failed rename is swallowed and keeps the flag set.
        if (!rimappaturaFatta.compareAndSet(false, true)) return
        runCatching {
            for (account in prefs.accountsFlow.first().accounts) {
                val nuova = AccountKey.of(account.serverUrl, account.username)
                if (nuova.isBlank()) continue
                // A set, so when the resolved URL equals the raw one the same old key is renamed
                // only once.
                val vecchie = setOf(
                    chiaveLegacy(PanelEndpoints.resolveServerUrl(account.serverUrl), account.username),
                    chiaveLegacy(account.serverUrl, account.username),
                )
                for (vecchia in vecchie) {
                    // Blank old keys are skipped, so rows with no account are never claimed here;
                    // adottaVisioniSenzaAccount handles those.
                    if (vecchia == nuova || vecchia.isBlank()) continue
                    runCatching { dao.rinominaAccount(vecchia, nuova) }
                }
            }
        }.onFailure { rimappaturaFatta.set(false) }
    }

    private fun chiaveLegacy(serverUrl: String?, username: String?): String {
        val url = serverUrl?.trim()?.trimEnd('/')?.lowercase(Locale.ROOT) ?: ""
        val user = username?.trim() ?: ""
        // Returns "" rather than "|" when both parts are missing, so the caller can skip it.
        if (url.isEmpty() && user.isEmpty()) return ""
        return "$url|$user"
    }

    companion object {
        @Volatile private var INSTANCE: ResumeRepository? = null
        fun get(context: Context): ResumeRepository =
            INSTANCE ?: synchronized(this) {
                // The application context is kept so the singleton holds no Activity.
                INSTANCE ?: ResumeRepository(context.applicationContext).also { INSTANCE = it }
            }
    }

    fun resumePositionsFlow(): Flow<Map<String, Long>> =
        // perAccount porta la chiave account DENTRO il flusso: quando l'account
        // attivo cambia la query Room ri-emette con il NUOVO accountKey.
        perAccount { acc -> dao.allFlow(acc) }
            .map { list ->
                list.filterNot { it.finished }
                    .associate { it.mediaKey to it.positionMs }
            }

    /** Progress 0f..1f per mediaKey. */
    fun resumeProgressFlow(): Flow<Map<String, Float>> =
        perAccount { acc -> dao.allFlow(acc) }
            .map { list ->
                list.filter { it.durationMs > 0 }
                    .associate { r ->
                        val p = if (r.finished) 1f
                        else (r.positionMs.toFloat() / r.durationMs.toFloat()).coerceIn(0f, 1f)
                        r.mediaKey to p
                    }
            }

    suspend fun get(mediaKey: String): ResumeEntity? =
        dao.get(mediaKey, accountCorrente())

    /** For the Continua Visione rail; rows without a title are skipped. */
    fun continueWatchingFlow(limit: Int = 30): Flow<List<ResumeEntity>> =
        perAccount { acc -> dao.continueWatchingFlow(acc, limit) }
            .map { rows -> rows.filter { it.title.isNotBlank() } }

    fun finishedKeysFlow(): Flow<Set<String>> =
        perAccount { acc -> dao.finishedKeysFlow(acc) }.map { it.toSet() }

    /**
     * Salva la posizione di ripresa. NO-OP se non c'è account (chiave vuota):
     * mai record orfani.
     */
    suspend fun savePosition(
        mediaKey: String,
        mediaType: String,
        streamId: String,
        positionMs: Long,
        durationMs: Long,
        title: String,
        posterUrl: String? = null,
        seriesId: Int? = null,
        seriesTitle: String? = null,
    ) {
        val acc = accountCorrente()
        if (acc.isBlank()) return
        // Positions under half a second drop the row instead of saving it.
        if (positionMs < 500) {
            dao.delete(mediaKey, acc)
            return
        }
        // For example, with a duration of 100000 ms, a position of 95001 ms or more marks the item
        // finished and stores position 0. With a duration of 0 an item is never finished here.
        val nearEnd = durationMs > 0 && positionMs > durationMs * 0.95
        val storedPositionMs = if (nearEnd) 0L else positionMs
        dao.upsert(
            ResumeEntity(
                mediaKey = mediaKey,
                mediaType = mediaType,
                streamId = streamId,
                positionMs = storedPositionMs,
                durationMs = durationMs,
                finished = nearEnd,
                title = title,
                posterUrl = posterUrl,
                seriesId = seriesId,
                seriesTitle = seriesTitle,
                updatedAt = System.currentTimeMillis(),
                accountKey = acc,
            )
        )
    }

    fun allFlow(): Flow<List<ResumeEntity>> =
        perAccount { acc -> dao.allFlow(acc) }

    suspend fun markFinished(mediaKey: String) {
        dao.markFinished(mediaKey, accountCorrente())
    }

    suspend fun forget(mediaKey: String) {
        dao.delete(mediaKey, accountCorrente())
    }

    /**
     * Pull the old UserPrefs entries into Room once. Subsequent calls
     * return immediately.
     *
     * The old map only kept "mediaType:streamId" and the position, so the
     * migrated rows get an empty title and no duration.
     */
    suspend fun migrateLegacyOnce() {
        if (!migrationDone.compareAndSet(false, true)) return
        val legacy = prefs.resumePositionsFlow.first()
        if (legacy.isEmpty()) return
        val acc = accountCorrente()
        if (acc.isBlank()) {
            // An empty legacy map leaves the flag set for good. A missing account clears it.
            migrationDone.set(false)   // niente account ora: ritenta dopo
            return
        }
        legacy.forEach { (key, pos) ->
            val existing = dao.get(key, acc)
            // Rows already in Room win over the legacy position.
            if (existing != null) return@forEach
            // limit = 2 keeps later colons in streamId, so "movie:12:3" gives type "movie" and
            // streamId "12:3". Keys without a colon are skipped.
            val parts = key.split(":", limit = 2)
            if (parts.size != 2) return@forEach
            dao.upsert(
                ResumeEntity(
                    mediaKey = key,
                    mediaType = parts[0],
                    streamId = parts[1],
                    positionMs = pos,
                    durationMs = 0L,
                    finished = false,
                    title = "",
                    posterUrl = null,
                    seriesId = null,
                    seriesTitle = null,
                    updatedAt = System.currentTimeMillis(),
                    accountKey = acc
                )
            )
        }
    }

    /** Adotta le visioni nate prima del multi-account (accountKey vuoto). */
    suspend fun adottaVisioniSenzaAccount() {
        if (!adozioneFatta.compareAndSet(false, true)) return
        val acc = accountCorrente()
        if (acc.isBlank()) {
            // Without an account the flag is cleared so a later call can retry. A failure inside
            // runCatching keeps it set.
            adozioneFatta.set(false)
            return
        }
        runCatching {
            if (dao.contaSenzaAccount() > 0) dao.assegnaAccountMancante(acc)
        }
    }
}
