package com.lanvora.app.data.cache

import com.lanvora.app.data.api.XtreamClient
import java.io.File

/** Testi in file sotto la cache dell'app (una chiave = un file); null se il file non c'è. */
object DiskCache {
    private val dir: File get() = File(XtreamClient.appContext.cacheDir, "disk_cache").apply { mkdirs() }

    fun readString(key: String): String? = File(dir, key).takeIf { it.isFile }?.readText()

    fun writeString(key: String, value: String) = File(dir, key).writeText(value)
}
