package com.lanvora.app

import java.net.URLDecoder

/**
 * URL-decode a nav-route argument. Returns [fallback] when the argument is
 * missing and the raw value when it can't be decoded.
 */
internal fun decodeArg(raw: String?, fallback: String? = ""): String? =
    if (raw == null) fallback else runCatching { URLDecoder.decode(raw, "UTF-8") }.getOrDefault(raw)
