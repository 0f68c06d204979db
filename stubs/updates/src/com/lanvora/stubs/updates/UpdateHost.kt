// Stand-in for the app's update host, mounted on the panel stand-in under a path prefix.
// Serves a version manifest newer than the app and its .sig, signed with a key made here at start:
// the app checks manifests against its own public key, so the check fails closed and no update shows.
package com.lanvora.stubs.updates

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Base64

object UpdateHost : HttpHandler {
    /** Path prefix to mount on the panel server; `lanvora.hosts` points the update hosts at it. */
    const val PATH = "/updates"

    /** versionCode 161 > the app's 160, so a manifest that passed the check would offer it. */
    val manifest: ByteArray = """{"latest":"6.11","versionCode":161,"apk":"lanvora-6.11.apk","md5":"","size":0,"changelog":"Correzioni"}"""
        .toByteArray()

    private val signature: String by lazy {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val sig = Signature.getInstance("SHA256withECDSA").apply { initSign(keys.private); update(manifest) }.sign()
        Base64.getEncoder().encodeToString(sig)
    }

    /** Any .../version.json and .../version.json.sig under [PATH]; everything else is 404. */
    override fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                path.endsWith("/version.json") -> send(ex, 200, manifest, "application/json")
                path.endsWith("/version.json.sig") -> send(ex, 200, signature.toByteArray(), "text/plain")
                else -> send(ex, 404, "not found".toByteArray(), "text/plain")
            }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders["Content-Type"] = type
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }
}
