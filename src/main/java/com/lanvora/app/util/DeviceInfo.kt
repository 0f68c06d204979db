/*
 * Derives a stable MAC-style device identifier by hashing ANDROID_ID with SHA-256 and formatting
 * six hash bytes as colon-separated hex, cached for the process.
 */
package com.lanvora.app.util

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

object DeviceInfo {
    @Volatile private var cached: String? = null

    /** Stable pseudo-MAC derived from ANDROID_ID. */
    fun pseudoMac(context: Context): String {
        // Reads the volatile field once; concurrent first calls may both compute, but they produce
        // the same string.
        val cached = cached
        if (cached != null) return cached
        // A missing or unreadable ID falls back to "unknown", so all such devices get the same
        // MAC.
        val id = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"
        }.getOrDefault("unknown")
        val bytes = MessageDigest.getInstance("SHA-256").digest("passion-stb-$id".toByteArray())
        val mac = IntArray(6)
        mac[0] = (bytes[0].toInt() and 0xFE) or 0x02 // locally-administered, unicast
        // Masking turns signed bytes such as -1 into 255, printed as FF.
        for (i in 1..5) mac[i] = bytes[i].toInt() and 0xFF
        val result = mac.joinToString(":") { "%02X".format(it) }
        DeviceInfo.cached = result
        return result
    }
}
