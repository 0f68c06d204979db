/*
 * Drives the in-app update prompt by publishing UpdatePromptState through a StateFlow that only
 * this class writes. checkForUpdate stores the release info, and downloadAndInstall needs that
 * info before it does anything. downloadAndInstall downloads through UpdateChecker, streams
 * progress into the state and then hands the file to the installer. dismiss resets everything.
 */
package com.lanvora.app.update

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class UpdatePromptViewModel(app: Application) : AndroidViewModel(app) {
    private val _state = MutableStateFlow(UpdatePromptState())
    val state: StateFlow<UpdatePromptState> = _state.asStateFlow()

    fun checkForUpdate() {
        viewModelScope.launch {
            // A null result leaves the state untouched, so no prompt appears and any earlier info
            // stays.
            val info = UpdateChecker.checkForUpdate() ?: return@launch
            _state.value = _state.value.copy(info = info)
        }
    }

    fun downloadAndInstall() {
        val info = _state.value.info ?: return
        // Ignores repeated taps while a download is already marked as running.
        if (_state.value.isDownloading) return
        val ctx = getApplication<Application>()
        viewModelScope.launch {
            _state.value = _state.value.copy(isDownloading = true, downloadProgress = 0f)
            android.widget.Toast.makeText(ctx, "Scarico v${info.latestVersion}…", android.widget.Toast.LENGTH_SHORT).show()
            // Progress callbacks overwrite only downloadProgress, so isDownloading stays true
            // until the result arrives; a null file means the download failed.
            val file = UpdateChecker.downloadApk(ctx, info) { progress ->
                _state.value = _state.value.copy(downloadProgress = progress)
            }
            if (file != null) {
                _state.value = _state.value.copy(isDownloading = false, downloadProgress = 1f, downloadedApk = file)
                // Installation is attempted in both branches; the toast only tells the user
                // whether they must first allow installs from this app.
                if (!UpdateChecker.hasInstallPermission(ctx)) {
                    android.widget.Toast.makeText(ctx,
                        "Permetti installazione LanvoRa → torna in app",
                        android.widget.Toast.LENGTH_LONG).show()
                } else {
                    android.widget.Toast.makeText(ctx,
                        "APK pronta. Conferma 'Installa' nel prompt.",
                        android.widget.Toast.LENGTH_LONG).show()
                }
                UpdateChecker.installApk(ctx, file, info.latestVersionCode)
            } else {
                // Nothing in downloadAndInstall clears error; only dismiss does, by replacing the
                // whole state.
                _state.value = _state.value.copy(isDownloading = false, error = "Download fallito")
                android.widget.Toast.makeText(ctx,
                    "Download fallito — riprova",
                    android.widget.Toast.LENGTH_LONG).show()
            }
        }
    }

    fun dismiss() {
        // Resetting drops info, so downloadAndInstall does nothing until checkForUpdate finds a
        // release again.
        _state.value = UpdatePromptState()
    }
}
