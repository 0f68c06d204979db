package com.lanvora.app.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import com.lanvora.app.BuildConfig
import com.lanvora.app.data.api.XtreamClient
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Self-update via HTTP manifest.
 */
object UpdateChecker {

    /**
     * Sorgenti del manifest, in ordine di preferenza:
     *  1) HTTPS.
     *  2) Fallback HTTP diretto.
     * Il manifest viene accettato solo se la sua firma ([ManifestSignature]) è
     * valida, indipendentemente dal trasporto.
     */
    private val MANIFEST_URLS = listOf(
        "https://updates.example/stb/version.json",
        "http://203.0.113.10:8080/version.json"
    )

    @Volatile private var pendingApk: File? = null

    /** File APK in attesa di install. */
    fun getPendingApk(): File? = pendingApk

    private const val PREFS_NAME = "lanvora_update"
    private const val KEY_PENDING_APK = "pending_apk_path"
    private const val KEY_PENDING_VC = "pending_apk_vc"
    private const val KEY_PENDING_REASON = "pending_apk_reason"

    private const val REASON_NO_PERMISSION = "no_permission"
    private const val REASON_LAUNCHED = "launched"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Scarica i byte di un URL (JSON del manifest o la sua firma .sig) con la
     * okhttp condivisa; ritorna null se la richiesta fallisce o la risposta è KO.
     */
    private fun fetchBytes(url: String): ByteArray? = runCatching {
        val req = okhttp3.Request.Builder().url(url).build()
        XtreamClient.httpClient.newCall(req).execute().use { r ->
            if (r.isSuccessful) r.body?.bytes() else null
        }
    }.getOrNull()

    /** Client per il download APK: nessun timeout complessivo sulla chiamata. */
    private val downloadClient by lazy {
        // callTimeout 0 removes the overall limit so large APKs are not cut off. Connect and read
        // timeouts still end stalled transfers.
        XtreamClient.httpClient.newBuilder()
            .callTimeout(0L, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(15L, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(30L, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }

    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        runCatching {
            var raw: String? = null
            for (base in MANIFEST_URLS) {
                val body = fetchBytes(base)
                // A failed or empty response moves on to the next source instead of failing the
                // check.
                if (body == null || body.isEmpty()) continue
                val sig = fetchBytes("$base.sig")?.toString(Charsets.UTF_8)
                // The signature decides acceptance before the transport does, so the HTTP fallback
                // is used only with a valid signature. A rejected source falls through to the next
                // URL.
                if (!ManifestSignature.verify(body, sig)) {
                    Log.w("UpdateChecker", "firma assente o NON valida per $base → manifest ignorato")
                    continue
                }
                if (base.startsWith("https")) Log.i("UpdateChecker", "manifest via HTTPS (firmato)")
                else Log.w("UpdateChecker", "HTTPS non raggiungibile → manifest in chiaro (firma verificata)")
                raw = body.toString(Charsets.UTF_8)
                break
            }
            // Every source failed or was rejected, so the result is "no update" rather than an
            // error.
            if (raw.isNullOrBlank()) {
                return@runCatching null
            }
            val manifest = json.decodeFromString<RemoteVersion>(raw)
            val remoteCode = manifest.versionCode
            // versionCode / versionName dell'app installata
            val localCode = BuildConfig.VERSION_CODE
            val localName = BuildConfig.VERSION_NAME
            Log.i("UpdateChecker", "local=$localCode ($localName) remote=$remoteCode (${manifest.latest})")
            // versionCode defaults to 0 when the manifest omits it, so such a manifest never
            // offers an update.
            if (remoteCode > localCode && remoteCode > 0) {
                UpdateInfo(
                    currentVersion = localName,
                    latestVersion = manifest.latest,
                    latestVersionCode = remoteCode,
                    apkUrl = manifest.url.ifBlank { "http://203.0.113.10:8080/" + manifest.apk },
                    size = manifest.size,
                    changelog = manifest.changelog,
                    md5 = manifest.md5.trim().lowercase()
                )
            } else null
        }.getOrNull()
    }

    suspend fun downloadApk(
        context: Context,
        info: UpdateInfo,
        onProgress: (Float) -> Unit = {}
    ): File? = withContext(Dispatchers.IO) {
        runCatching {
            // The file name is keyed on the version name, so a cached APK is reused only for the
            // same version.
            val target = File(context.cacheDir, "passion-stb-v${info.latestVersion}.apk")
            // Cache valida = file del size atteso; verifichiamo comunque MD5 e firma.
            if (target.exists() && target.length() == info.size) {
                if (verifyMd5(target, info.md5) && verifySignature(context, target)) {
                    onProgress(1f); return@runCatching target
                }
                // File esistente corrotto o firma diversa → ricrea da zero
                target.delete()
            }
            // Ensures the download starts from an empty file whether or not a stale one was there.
            target.delete()
            val req = okhttp3.Request.Builder().url(info.apkUrl).build()
            downloadClient.newCall(req).execute().use { res ->
                val body = res.body ?: return@runCatching null
                // Falls back to the manifest size when Content-Length is absent. If both are 0, no
                // progress is reported.
                val total = res.header("Content-Length")?.toLongOrNull() ?: info.size
                var read = 0L
                java.io.FileOutputStream(target).use { out ->
                    body.source().inputStream().use { input ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            read += n
                            // Example: 32768 of 65536 bytes read reports 0.5.
                            if (total > 0) onProgress(read.toFloat() / total)
                        }
                    }
                }
            }
            // Verifica integrità MD5
            if (!verifyMd5(target, info.md5)) {
                Log.e("UpdateChecker", "MD5 APK NON combacia (atteso=${info.md5}) → scarto file, install annullata")
                target.delete()
                return@runCatching null
            }
            // Verifica firma APK
            if (!verifySignature(context, target)) {
                Log.e("UpdateChecker", "FIRMA APK non corrispondente → file scartato, install annullata")
                target.delete()
                return@runCatching null
            }
            target
        }.getOrNull()
    }

    /**
     * Verifica MD5 dell'APK scaricato. Se `expected` è blank → salta check
     * (e logga warning). Se non matcha → fallisce.
     */
    private fun verifyMd5(file: File, expected: String): Boolean {
        if (expected.isBlank()) {
            Log.w("UpdateChecker", "manifest senza md5 → APK non verificato (consigliato pubblicare md5)")
            // A blank expected hash accepts the file. A read error below yields false.
            return true  // back-compat: warning log invece di fail
        }
        return runCatching {
            val md = java.security.MessageDigest.getInstance("MD5")
            java.io.FileInputStream(file).use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf); if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // Two lowercase hex digits per byte, so 32 characters for MD5.
            val actual = md.digest().joinToString("") { "%02x".format(it) }
            actual.equals(expected.trim(), ignoreCase = true)
        }.getOrDefault(false)
    }

    /**
     * Verifica firma digitale dell'APK. Confronta gli hash dei certificati
     * dell'APK scaricato con quelli dell'app attualmente installata: almeno
     * uno deve combaciare, altrimenti l'APK è scartato.
     */
    private fun verifySignature(context: Context, apk: File): Boolean = runCatching {
        val pm = context.packageManager
        val pflags = if (android.os.Build.VERSION.SDK_INT >= 28)
            PackageManager.GET_SIGNING_CERTIFICATES
        else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        // Sull'APK d'archivio si chiedono anche le firme legacy
        val archiveFlags = if (android.os.Build.VERSION.SDK_INT >= 28)
            // On API 28+ the archive is queried with both flags, so signatures is also available
            // as a fallback in signatureHashes.
            pflags or PackageManager.GET_SIGNATURES
        else pflags
        val apkInfo = pm.getPackageArchiveInfo(apk.absolutePath, archiveFlags)
            ?: return@runCatching false.also { Log.e("UpdateChecker", "APK illeggibile → scartato") }
        // The package name must match before certificates are compared. An APK of another app is
        // rejected even if it shares a signer.
        if (apkInfo.packageName != context.packageName) {
            Log.e("UpdateChecker", "package diverso: ${apkInfo.packageName} != ${context.packageName}")
            return@runCatching false
        }
        val installedInfo = pm.getPackageInfo(context.packageName, pflags)
        val apkHashes = signatureHashes(apkInfo)
        val installedHashes = signatureHashes(installedInfo)
        if (apkHashes.isEmpty() || installedHashes.isEmpty()) {
            Log.e("UpdateChecker", "firme non leggibili → APK scartato"); return@runCatching false
        }
        // One shared hash is enough. With a single signer the history includes earlier
        // certificates, so a rotated key still matches.
        val match = apkHashes.any { it in installedHashes }
        if (!match) Log.e("UpdateChecker", "firma diversa da quella dell'app installata → APK scartato")
        match
    }.onFailure { e ->
        Log.e("UpdateChecker", "verifica firma fallita: ${e.message}")
    }.getOrDefault(false)

    /**
     * SHA-256 dei certificati per il confronto APK ↔ app installata.
     *  - API >= 28: `signingInfo` (signer correnti se multipli, altrimenti la
     *    cronologia di signing); se assente, `packageInfo.signatures`.
     *  - API < 28: `packageInfo.signatures`.
     */
    @Suppress("DEPRECATION")
    private fun signatureHashes(info: android.content.pm.PackageInfo): Set<String> {
        val sigs: Array<Signature>? = when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                val si = info.signingInfo
                // Con signer multipli ritorna la catena PRESENT; con signer
                // singolo ritorna la CRONOLOGIA di signing (che contiene il cert corrente).
                if (si == null) info.signatures
                else if (si.hasMultipleSigners()) si.apkContentsSigners
                else si.signingCertificateHistory
            }
            else -> info.signatures
        }
        // One digest is shared. It is reset before each certificate, and a certificate that fails
        // to hash is dropped rather than failing the set.
        val md = MessageDigest.getInstance("SHA-256")
        return sigs.orEmpty().mapNotNull { s ->
            runCatching {
                md.reset()
                md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
            }.getOrNull()
        }.toSet()
    }

    // ── Pending install (per gestire il permesso REQUEST_INSTALL_PACKAGES) ───────
    private fun prefs(context: Context): android.content.SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private fun savePending(context: Context, apk: File, vc: Int, reason: String) {
        // Volatile field for same-process use. The prefs copy survives a restart; apply() writes
        // it asynchronously.
        pendingApk = apk   // cache in-memory per uso immediato (same process)
        prefs(context).edit()
            .putString(KEY_PENDING_APK, apk.absolutePath)
            .putInt(KEY_PENDING_VC, vc)
            .putString(KEY_PENDING_REASON, reason)
            .apply()
    }

    private fun clearPending(context: Context) {
        pendingApk = null
        prefs(context).edit()
            .remove(KEY_PENDING_APK)
            .remove(KEY_PENDING_VC)
            .remove(KEY_PENDING_REASON)
            .apply()
    }

    private fun loadPending(context: Context): Triple<File, Int, String>? {
        val path = prefs(context).getString(KEY_PENDING_APK, null) ?: return null
        // A missing vc reads as 0, which disables the version check in retryPendingInstall.
        val vc = prefs(context).getInt(KEY_PENDING_VC, 0)
        val reason = prefs(context).getString(KEY_PENDING_REASON, REASON_LAUNCHED) ?: REASON_LAUNCHED
        val f = File(path)
        // A missing or empty file yields no pending install, even though the prefs entries remain.
        return if (f.exists() && f.length() > 0) Triple(f, vc, reason) else null
    }

    /** true se l'app può avviare l'installazione di pacchetti (sempre sotto API 26). */
    fun hasInstallPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= 26) context.packageManager.canRequestPackageInstalls()
        else true

    /**
     * Lancia il PackageInstaller via ACTION_VIEW.
     *
     * Se il permesso REQUEST_INSTALL_PACKAGES non è ancora concesso, salva l'APK
     * come pending e apre la schermata Settings "Installa app sconosciute";
     * l'install potrà ripartire con retryPendingInstall.
     */
    fun installApk(context: Context, apk: File, expectedVc: Int = 0) {
        // Nessuna install senza firma valida: un file sostituito o corrotto sul
        // disco tra download e install viene scartato qui.
        if (!verifySignature(context, apk)) {
            Log.e("UpdateChecker", "installApk: firma non valida per ${apk.name} → file scartato")
            runCatching { apk.delete() }
            clearPending(context)
            return
        }
        // The signature is checked before the pending state is saved. A retry goes back through
        // installApk, so the file is verified again.
        if (!hasInstallPermission(context)) {
            savePending(context, apk, expectedVc, REASON_NO_PERMISSION)
            Log.i("UpdateChecker", "Permesso INSTALL_PACKAGES mancante → vado a Settings, pending=${apk.name} vc=$expectedVc")
            // Apre Settings → "Installa app sconosciute" / "Origini sconosciute"
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // The package: URI opens the setting for this app only. This branch runs only on
                // API 26+, since hasInstallPermission is true below that.
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(settingsIntent)
            return
        }

        Log.i("UpdateChecker", "installApk lancia ACTION_VIEW: ${apk.absolutePath} (size=${apk.length()})")
        runCatching {
            // The authority must match the FileProvider declared in the manifest. A file outside
            // its paths throws, which is reported by the toast below.
            val uri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        // Without the read grant the installer cannot open the content URI.
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
            }
            context.startActivity(intent)
            // Recording a launched install lets retryPendingInstall clear it once the new version
            // is running. With expectedVc 0 nothing is saved.
            if (expectedVc > 0) savePending(context, apk, expectedVc, REASON_LAUNCHED)
        }.onFailure { e ->
            Log.e("UpdateChecker", "installApk FAILED", e)
            android.widget.Toast.makeText(
                context,
                "Install non avviata: ${e.message ?: "errore sconosciuto"}.\n" +
                "Apri APK da File Manager: ${apk.absolutePath}",
                android.widget.Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Se c'era un APK scaricato e bloccato sul permesso install → riprova install
     * adesso (con check di versione: niente retry se l'app è già aggiornata).
     */
    fun retryPendingInstall(context: Context): Boolean {
        // The in-memory fallback carries vc 0 and REASON_LAUNCHED, so it skips the version check
        // and then stops at the reason check: only the persisted state can trigger a retry.
        val (apk, expectedVc, reason) = loadPending(context)
            ?: (pendingApk?.let { Triple(it, 0, REASON_LAUNCHED) } ?: return false)
        // Anti-loop: l'app installata ha già quella version
        if (expectedVc > 0 && BuildConfig.VERSION_CODE >= expectedVc) {
            Log.i("UpdateChecker", "App già aggiornata (local=${BuildConfig.VERSION_CODE} >= pending=$expectedVc), pulisco pending")
            clearPending(context); return false
        }
        // Only an install blocked on the permission is relaunched. One already handed to the
        // installer is not reopened on every call.
        if (reason != REASON_NO_PERMISSION) return false
        if (!hasInstallPermission(context)) {
            Log.i("UpdateChecker", "retryPendingInstall: permesso ancora mancante")
            return false
        }
        Log.i("UpdateChecker", "retryPendingInstall: rilancio install ${apk.name} (vc target $expectedVc)")
        installApk(context, apk, expectedVc)
        return true
    }

    /**
     * Only latest is required. Unknown keys are ignored by json, and missing fields take the
     * defaults.
     */
    @Serializable
    data class RemoteVersion(
        val latest: String,
        val versionCode: Int = 0,
        val apk: String = "",
        val url: String = "",
        val md5: String = "",
        val size: Long = 0,
        val changelog: String = ""
    )

    data class UpdateInfo(
        val currentVersion: String,
        val latestVersion: String,
        val latestVersionCode: Int,
        val apkUrl: String,
        val size: Long,
        val changelog: String,
        val md5: String = ""
    )
}
