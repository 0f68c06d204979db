/*
 * Builds one key per account from server URL and username, so the same server typed with different
 * case, slash or default port maps to one key.
 */
package com.lanvora.app.util

object AccountKey {
    /** Returns "serverNorm|username". Normalization: trim + lowercase server, drop trailing slash + default port. */
    fun of(serverUrl: String?, username: String?): String {
        var normalizedUrl = serverUrl?.trim()?.trimEnd('/')?.lowercase() ?: ""
        if (normalizedUrl.startsWith("http://") && normalizedUrl.endsWith(":80")) {
            normalizedUrl = normalizedUrl.dropLast(3)
        }
        if (normalizedUrl.startsWith("https://") && normalizedUrl.endsWith(":443")) {
            normalizedUrl = normalizedUrl.dropLast(4)
        }
        val user = username?.trim() ?: ""
        // The username keeps its case, and one blank part still yields a key such as "|bob".
        if (normalizedUrl.isEmpty() && user.isEmpty()) return ""
        return "$normalizedUrl|$user"
    }
}
