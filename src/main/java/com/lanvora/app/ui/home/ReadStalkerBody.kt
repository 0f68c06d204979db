/*
 * Blocks the caller while running on the shared client; use closes the response afterward.
 */
package com.lanvora.app.ui.home

import com.lanvora.app.data.api.XtreamClient

import okhttp3.Request

internal fun readStalkerBody(req: Request): String =
    XtreamClient.httpClient
        .newCall(req)
        .execute()
        .use { it.body?.string() ?: "" }
