package com.lanvora.app.update

import android.util.Base64
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Verifica la firma ECDSA P-256 (SHA256withECDSA) dei manifest scaricati. */
object ManifestSignature {

    // chiave pubblica X.509 codificata in Base64
    private const val PUBLIC_KEY_B64 =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE5xBndrkDG3AwQMqt2P/wy5DBxhxChxKrRYZqSaSE1Oue6BHxW1aOSZqz8dCRaKz6J7lS7Hc9xBwRu4QjKOvFbg=="

    /** true SOLO se firma presente e valida; false in ogni altro caso (fail-closed). */
    fun verify(data: ByteArray, sigBase64: String?): Boolean =
        verifyWithKey(data, sigBase64, PUBLIC_KEY_B64)

    fun verifyWithKey(data: ByteArray, sigBase64: String?, publicKeyB64: String): Boolean {
        // A null, empty or whitespace-only signature is rejected before any key work.
        if (sigBase64.isNullOrBlank()) return false
        // Any exception, such as a bad key, malformed signature bytes or undecodable Base64,
        // becomes false, so the check stays fail-closed.
        return runCatching {
            val keyFactory = KeyFactory.getInstance("EC")
            val pub = keyFactory.generatePublic(X509EncodedKeySpec(decodeB64(publicKeyB64)))
            val sig = Signature.getInstance("SHA256withECDSA")
            sig.initVerify(pub)
            sig.update(data)
            // Surrounding whitespace, like a trailing newline in the .sig file, is trimmed first.
            sig.verify(decodeB64(sigBase64.trim()))
        }.getOrDefault(false)
    }

    // Decoder robusto: prova android.util.Base64, poi il decoder MIME di Java (ignora caratteri estranei).
    private fun decodeB64(s: String): ByteArray {
        return try {
            Base64.decode(s, Base64.DEFAULT)
        } catch (_: Throwable) {
            // This runs only when the Android decoder throws. The MIME decoder skips characters
            // outside the Base64 alphabet.
            java.util.Base64.getMimeDecoder().decode(s)
        }
    }
}
