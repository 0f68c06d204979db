package com.lanvora.app.data.prefs

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.lanvora.app.data.auth.PanelEndpoints
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Persistencia del usuario:
 *  - Cuentas (multi): credenciales + última categoría seleccionada.
 *  - Favoritos por pestaña (LIVE / VOD / SERIES), conjuntos de ids.
 *  - PIN del logout.
 */
class UserPrefs private constructor(internal val context: Context) {

    /**
     * These key names are the stored names; renaming one orphans what was saved under it.
     */
    internal val accountsKey = stringPreferencesKey("accounts_store_v1")
    internal val lastCategoryKey = stringPreferencesKey("last_category")
    internal val logoutPinKey = stringPreferencesKey("logout_pin")
    internal val languageKey = stringPreferencesKey("language")
    internal val sportTrackerKey = stringPreferencesKey("sport_tracker")       // "on"/"off"
    internal val resumePositionsKey = stringPreferencesKey("resume_positions") // key:position, comma-separated
    internal val parentalPinKey = stringPreferencesKey("parental_pin")
    internal val deviceModeKey = stringPreferencesKey("device_mode")
    internal val gridDensityKey = stringPreferencesKey("grid_density")         // columnas 3..6
    internal val maxConnectionsKey = stringPreferencesKey("max_connections")   // Max connections del panel
    internal val categoryOrderKey = stringPreferencesKey("category_order")       // ids ordenados
    internal val categoryHiddenKey = stringPreferencesKey("category_hidden")     // ids ocultos
    internal val dismissedAnnouncementsKey = stringPreferencesKey("dismissed_announcements") // ids separados por comas
    internal val dismissedUpdateVcKey = stringPreferencesKey("dismissed_update_vc")           // vc descartado
    internal val multiviewChannelsKey = stringPreferencesKey("multiview_channels")            // ids comma-sep

    /**
     * `ignoreUnknownKeys` lets stored JSON with extra fields still decode. `encodeDefaults` writes
     * every field.
     */
    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    // ---------------- Cuentas ----------------

    val accountsFlow: Flow<AccountsStore> = AccountsStoreMap(context.dataStore.data, this)

    val credentialsFlow: Flow<Credentials?> = CredentialsFlow(accountsFlow)

    val lastCategoryFlow: Flow<String?> = LastCategoryFlow(context.dataStore.data, this)
    val logoutPinFlow: Flow<String?> = LogoutPinFlow(context.dataStore.data, this)
    val languageFlow: Flow<String> = LanguageFlow(context.dataStore.data, this)
    val sportTrackerFlow: Flow<Boolean> = SportTrackerFlow(context.dataStore.data, this)
    val parentalPinFlow: Flow<String?> = ParentalPinFlow(context.dataStore.data, this)
    /** Override de layout guardado, o null si no hay. */
    val deviceModeFlow: Flow<String?> = DeviceModeFlow(context.dataStore.data, this)
    /** Densidad de rejilla, clamp 3..6. */
    val gridDensityFlow: Flow<Int> = GridDensityFlow(context.dataStore.data, this)
    /** Max connections del panel. */
    val maxConnectionsFlow: Flow<Int> = MaxConnectionsFlow(context.dataStore.data, this)

    /** Orden custom de categorías del usuario (lista de ids). */
    val categoryOrderFlow: Flow<List<String>> = CategoryOrderFlow(context.dataStore.data, this)

    /** Ids de categorías ocultas por el usuario. */
    val categoryHiddenFlow: Flow<Set<String>> = CategoryHiddenFlow(context.dataStore.data, this)

    /** Ids de anuncios ya descartados. */
    val dismissedAnnouncementsFlow: Flow<Set<String>> = DismissedAnnouncementsFlow(context.dataStore.data, this)

    /** El versionCode de update descartado. */
    val dismissedUpdateVcFlow: Flow<Int> = DismissedUpdateVcFlow(context.dataStore.data, this)

    /** Ids de canales del multiview. */
    val multiviewChannelsFlow: Flow<List<Int>> = MultiviewChannelsFlow(context.dataStore.data, this)

    /**
     * Clave de la cuenta activa (`AccountKey.of`), `""` si no hay.
     * Se usa para aislar los favoritos por cuenta.
     */
    val accountKeyFlow: Flow<String> = AccountKeyFlow(accountsFlow).distinctUntilChanged()
    /** Flag de adopción de favoritos legacy (una vez; se rearma si falla). */
    private val favAdoptionDone = AtomicBoolean(false)
    /** Flag: la migración de presets se persiste una sola vez. */
    private val presetPersistDone = AtomicBoolean(false)

    // ---------------- Favoritos por pestaña (SCOPED por cuenta) ----------------

    private fun favBaseName(kind: FavoriteKind): String = when (kind) {
        // These are also the legacy flat keys that adoption reads, so they must stay unchanged.
        FavoriteKind.LIVE -> "fav_live"
        FavoriteKind.VOD -> "fav_vod"
        FavoriteKind.SERIES -> "fav_series"
    }

    /**
     * Clave namespaced por cuenta. Cuenta vacía → clave plana heredada.
     */
    internal fun favPrefKey(kind: FavoriteKind, account: String): Preferences.Key<String> {
        val base = favBaseName(kind)
        // With no active account, favorites read and write the flat legacy key. An account can
        // adopt those later.
        return if (account.isBlank()) stringPreferencesKey(base)
        else stringPreferencesKey("$base::$account")
    }
    /**
     * Copia los favoritos legacy (clave plana) a la clave de la cuenta si aún no existe,
     * y borra la legacy en la misma edición. Si la edición falla, el flag se rearma.
     */
    internal suspend fun adoptLegacyFavorites(account: String) {
        if (account.isBlank()) return
        // Adoption runs at most once per instance, for whichever non-blank account arrives first.
        // Later accounts find the legacy keys already removed.
        if (!favAdoptionDone.compareAndSet(false, true)) return
        val r = runCatching {
            context.dataStore.edit { prefs ->
                for (kind in FavoriteKind.values()) {
                    val legacyKey = stringPreferencesKey(favBaseName(kind))
                    val namespaced = favPrefKey(kind, account)
                    val legacy = prefs[legacyKey]
                    // Never overwrites an existing namespaced set, and a blank legacy value is not
                    // copied.
                    if (!legacy.isNullOrBlank() && prefs[namespaced] == null) {
                        prefs[namespaced] = legacy
                    }
                    // The legacy key is removed even when nothing was copied, so legacy data is
                    // dropped if the account already had its own set.
                    if (prefs.contains(legacyKey)) prefs.remove(legacyKey)
                }
            }
        }
        // Re-arms only when the edit threw, so the next call retries the whole copy.
        if (r.exceptionOrNull() != null) favAdoptionDone.set(false)   // corrida murió → retry próxima
    }

    enum class FavoriteKind { LIVE, VOD, SERIES }

    /** Favs SCOPED por cuenta activa. */
    private fun favFlow(kind: FavoriteKind): Flow<Set<Int>> =
        accountKeyFlow.transformLatest<String, Set<Int>> { account -> FavFlowFlatMapLatest(this@UserPrefs, kind)(this, account) }
    val favLiveFlow: Flow<Set<Int>> = favFlow(FavoriteKind.LIVE)

    /** Guarda el override de layout. */
    suspend fun saveDeviceMode(mode: String) {
        context.dataStore.edit { prefs ->
            prefs[deviceModeKey] = mode
        }
    }

    /** Guarda la densidad (clamp 3..6). */
    suspend fun saveGridDensity(cols: Int) {
        context.dataStore.edit { prefs ->
            prefs[gridDensityKey] = cols.coerceIn(3, 6).toString()
        }
    }

    /** Descarta un anuncio para siempre (añade su id al set de dismissed). */
    suspend fun dismissAnnouncement(id: String) {
        context.dataStore.edit { prefs ->
            val cur = prefs[dismissedAnnouncementsKey]?.split(',')?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            cur.add(id)
            prefs[dismissedAnnouncementsKey] = cur.joinToString(",")
        }
    }

    /** Guarda los ids de canales del multiview. */
    suspend fun saveMultiviewChannels(ids: List<Int>) {
        context.dataStore.edit { prefs ->
            prefs[multiviewChannelsKey] = ids.joinToString(",")
        }
    }

    /**
     * Añade una cuenta (id nuevo si está en blanco) y la deja como activa. Reemplaza la
     * que tenga la misma identidad (authMode + serverUrl + username).
     */
    suspend fun addAccount(account: SavedAccount) {
        // Reading through `loadAccounts` means every write also persists the migrated form.
        val store = loadAccounts()                           // incluye la migración de presets
        val id = account.id.ifBlank { UUID.randomUUID().toString() }
        val entry = account.copy(id = id)
        // An entry with the same authMode, serverUrl and username is removed. The new entry goes
        // last and keeps the new id, not the old one.
        val replaced = store.accounts.filterNot {
            it.authMode == entry.authMode && it.serverUrl == entry.serverUrl && it.username == entry.username
        }
        saveAccounts(AccountsStore(replaced + entry, activeId = id))
    }

    suspend fun setActive(accountId: String) {
        val store = loadAccounts()
        // An unknown id is ignored and the active account stays as it is.
        if (store.accounts.none { it.id == accountId }) return
        saveAccounts(store.copy(activeId = accountId))
    }

    suspend fun removeAccount(accountId: String) {
        val store = loadAccounts()
        val remaining = store.accounts.filterNot { it.id == accountId }
        // Removing the active account activates the first remaining one, or none if the list is
        // empty.
        val newActive = if (store.activeId == accountId) remaining.firstOrNull()?.id else store.activeId
        saveAccounts(AccountsStore(remaining, newActive))
    }

    /** Actualiza el token de la cuenta activa. */
    suspend fun updateActiveToken(token: String) {
        val store = loadAccounts()
        // Without an active account, nothing is written.
        val activeId = store.activeId ?: return
        saveAccounts(store.copy(accounts = store.accounts.map {
            if (it.id == activeId) it.copy(token = token) else it
        }))
    }

    suspend fun renameAccount(accountId: String, name: String) {
        val store = loadAccounts()
        saveAccounts(store.copy(accounts = store.accounts.map {
            if (it.id == accountId) it.copy(name = name) else it
        }))
    }

    suspend fun updateAccount(
        accountId: String, name: String, serverUrl: String, username: String, password: String
    ) {
        val store = loadAccounts()
        saveAccounts(store.copy(accounts = store.accounts.map {
            if (it.id == accountId) it.copy(name = name, serverUrl = serverUrl, username = username, password = password) else it
        }))
    }

    suspend fun clearAllAccounts() = saveAccounts(AccountsStore())

    /**
     * Migra cuentas antiguas con host de preset a su label.
     * Si migra algo, programa la persistencia async pero retorna la migrada.
     */
    internal fun migratePresetIps(store: AccountsStore): AccountsStore {
        val migrated = migrateStorePure(store)
        // Runs inside a flow `map`, so the persist is launched detached and not awaited. The
        // reader gets the migrated store at once, whether or not the write ever lands.
        if (migrated !== store) schedulePresetMigrationPersist() // corrutina detached, NO awaited por el colector
        return migrated
    }

    /** Migración pura: host de preset → "@PRESET_*", con nombre vía presetLabel. */
    internal fun migrateStorePure(store: AccountsStore): AccountsStore {
        if (store.accounts.isEmpty()) return store
        val sushiHost = PanelEndpoints.sushiUrl().removePrefix("http://").removePrefix("https://").substringBefore('/').substringBefore(':')
        val passionHost = PanelEndpoints.passionUrl().removePrefix("http://").removePrefix("https://").substringBefore('/').substringBefore(':')
        var changed = false
        val migrated = store.accounts.map { a ->
            if (PanelEndpoints.isPreset(a.serverUrl)) return@map a
            val host = a.serverUrl.removePrefix("http://").removePrefix("https://").substringBefore('/').substringBefore(':')
            val target = when (host) {
                sushiHost -> "@PRESET_SUSHI"; passionHost -> "@PRESET_PASSION"; else -> null
            } ?: return@map a
            changed = true
            // The name is rebuilt from the username. If `presetLabel` returns null, the name ends
            // in "· ".
            a.copy(serverUrl = target, name = "${a.username} · ${PanelEndpoints.presetLabel(target) ?: ""}")
        }
        // Returns the input instance when unchanged; callers rely on identity (`!==`) to detect a
        // migration.
        return if (changed) store.copy(accounts = migrated) else store
    }

    /**
     * Persiste la migración de presets una sola vez, en GlobalScope (no se cancela
     * con la UI). Los errores se ignoran.
     */
    private fun schedulePresetMigrationPersist() {
        // Only the first migration in this instance launches a write. The flag is never reset, so
        // a failed or skipped write is not retried until a new instance exists.
        if (!presetPersistDone.compareAndSet(false, true)) return
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                // Re-reads and re-migrates inside the edit, so it works on the stored value at
                // write time, not the snapshot that triggered it.
                context.dataStore.edit { SchedulePresetMigrationPersist(this@UserPrefs, this).persist(it) }
            }
        }
    }

    suspend fun saveCredentials(creds: Credentials) {
        val host = PanelEndpoints.presetLabel(creds.serverUrl)
            ?: creds.serverUrl.removePrefix("http://").removePrefix("https://")
                .substringBefore('/').substringBefore(':')
        // Stalker logins are labelled by "MAC" because the username is not used as the label
        // there.
        val label = if (creds.isStalker) "MAC · $host" else "${creds.username} · $host"
        addAccount(
            SavedAccount(
                id = UUID.randomUUID().toString(),
                name = label,
                authMode = creds.authMode,
                serverUrl = creds.serverUrl,
                username = creds.username,
                password = creds.password,
                token = creds.token
            )
        )
    }

    suspend fun updateStalkerToken(token: String) = updateActiveToken(token)

    suspend fun clearCredentials() {
        val store = loadAccounts()
        // Only the active account is removed; the others stay.
        store.activeId?.let { removeAccount(it) }
    }

    private suspend fun loadAccounts(): AccountsStore {
        val raw = LoadAccountsMap(context.dataStore.data, this).first()
        val store = if (raw.isBlank()) AccountsStore()
        else runCatching { json.decodeFromString<AccountsStore>(raw) }.getOrElse { AccountsStore() }
        return migratePresetIps(store)                       // toda lectura para escritura pasa por la migración
    }

    private suspend fun saveAccounts(store: AccountsStore) {
        val raw = json.encodeToString(AccountsStore.serializer(), store)
        context.dataStore.edit { it[accountsKey] = raw }
    }

    val favVodFlow: Flow<Set<Int>> = favFlow(FavoriteKind.VOD)
    val favSeriesFlow: Flow<Set<Int>> = favFlow(FavoriteKind.SERIES)

    /**
     * Posiciones de reanudación `mediaKey -> posición ms`.
     */
    val resumePositionsFlow: Flow<Map<String, Long>> = ResumePositionsFlow(context.dataStore.data, this)

    // ---------------- Última categoría ----------------

    suspend fun saveLastCategory(categoryId: String) {
        context.dataStore.edit { prefs -> prefs[lastCategoryKey] = categoryId }
    }

    // ---------------- PIN de salida ----------------

    suspend fun setLogoutPin(pin: String) {
        context.dataStore.edit { prefs -> prefs[logoutPinKey] = pin }
    }

    suspend fun setLanguage(lang: String) {
        context.dataStore.edit { prefs -> prefs[languageKey] = lang }
    }

    suspend fun setSportTracker(enabled: Boolean) {
        context.dataStore.edit { prefs -> prefs[sportTrackerKey] = if (enabled) "on" else "off" }
    }

    /**
     * Alterna un favorito, SCOPED por cuenta activa; antes adopta los favoritos legacy.
     */
    suspend fun toggleFavorite(kind: FavoriteKind, id: Int) {
        // Adopts before building the key, so the toggle edits the adopted set and not an empty
        // one.
        val account = accountKeyFlow.first()
        adoptLegacyFavorites(account)
        val key = favPrefKey(kind, account)
        context.dataStore.edit { ToggleFavoriteEdit(key, id)(it) }
    }

    /** Guarda posición de reanudación; bajo 500 ms la borra (muy al inicio = no reanudar). */
    suspend fun saveResumePosition(mediaKey: String, positionMs: Long) {
        context.dataStore.edit { prefs ->
            val map = (prefs[resumePositionsKey]
                ?.split(',')
                ?.mapNotNull { e ->
                    val p = e.split(':')
                    if (p.size != 2) null
                    else p[1].toLongOrNull()?.let { p[0] to it }
                }
                ?: emptyList()).toMap(linkedMapOf())

            // Positions under 500 ms delete the entry, so playback starts from the beginning.
            if (positionMs < 500L) {
                map.remove(mediaKey)
            } else {
                // Taken out first, so a saved entry moves to the end as the newest.
                map.remove(mediaKey)
                map[mediaKey] = positionMs
            }

            // cap 200 entradas
            val trimmed = if (map.size > 200) {
                // Over 200 entries, the 200 most recently saved are kept.
                map.entries.toList().takeLast(200)
                    .associate { it.key to it.value }
            } else map
            prefs[resumePositionsKey] = trimmed.entries.joinToString(",") { "${it.key}:${it.value}" }
        }
    }

    suspend fun setParentalPin(pin: String) {
        context.dataStore.edit { prefs -> prefs[parentalPinKey] = pin }
    }

    /** Persiste las max connections del panel. */
    suspend fun saveMaxConnections(max: Int) {
        context.dataStore.edit { prefs -> prefs[maxConnectionsKey] = max.toString() }
    }

    /** Guarda el orden personalizado de categorías. */
    suspend fun saveCategoryOrder(ids: List<String>) {
        context.dataStore.edit { it[categoryOrderKey] = ids.joinToString(",") }
    }

    /** Guarda el versionCode de update descartado. */
    suspend fun setDismissedUpdateVc(vc: Int) {
        context.dataStore.edit { it[dismissedUpdateVcKey] = vc.toString() }
    }

    /** Alterna ocultar/mostrar una categoría. */
    suspend fun toggleCategoryHidden(categoryId: String) {
        context.dataStore.edit { prefs ->
            val cur = prefs[categoryHiddenKey]?.split(',')?.filter { it.isNotBlank() }?.toMutableSet() ?: mutableSetOf()
            if (!cur.remove(categoryId)) cur.add(categoryId)
            prefs[categoryHiddenKey] = cur.joinToString(",")
        }
    }

    companion object {
        @Volatile
        private var INSTANCE: UserPrefs? = null

        fun get(context: Context): UserPrefs =
            INSTANCE ?: synchronized(this) {
                // Holds the application context so no Activity is retained. The second null check
                // inside the lock stops two threads from creating separate instances.
                INSTANCE ?: UserPrefs(context.applicationContext).also { INSTANCE = it }
            }
    }
}
