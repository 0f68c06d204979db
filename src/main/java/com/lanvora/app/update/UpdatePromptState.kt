/*
 * Immutable snapshot of the update prompt: found release, download progress, downloaded file and
 * error.
 */
package com.lanvora.app.update

import java.io.File

data class UpdatePromptState(
    val info: UpdateChecker.UpdateInfo? = null,
    val isDownloading: Boolean = false,
    val downloadProgress: Float = 0f,
    val downloadedApk: File? = null,
    val error: String? = null,
)
