/*
 * Builds the signature headers for an alarm POST. It joins method, fixed path, timestamp, nonce
 * and the hex body hash with newlines, then signs that string with the UTF-8 bytes of the secret.
 * The result is four headers: key id, timestamp, nonce and hex signature. Check isConfigured
 * first, since headers throws IllegalArgumentException otherwise.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import okio.ByteString

/** Signs the SHA-256 of the raw body bytes with HMAC-SHA256. */
class ClientAlarmSigner(
    private val keyId: String,
    private val secret: String,
) {
    /**
     * The key id must be 1 to 32 letters, digits, underscores, dots or hyphens, and the secret at
     * least 32 characters.
     */
    val isConfigured: Boolean
        get() = keyId.matches(KEY_ID_PATTERN) && secret.length >= 32

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    fun headers(body: ByteArray, timestamp: Long, nonce: String): Map<String, String> {
        require(isConfigured) { "alarm signing key is not configured" }
        val bodyHash = ByteString.of(*MessageDigest.getInstance("SHA-256").digest(body)).hex()
        val base = "POST\n$PATH\n$timestamp\n$nonce\n$bodyHash"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val signature = ByteString.of(*mac.doFinal(base.toByteArray(Charsets.UTF_8))).hex()
        return mapOf(
            "qwnote-alarm-kid" to keyId,
            "qwnote-alarm-ts" to timestamp.toString(),
            "qwnote-alarm-nonce" to nonce,
            "qwnote-alarm-sign" to signature,
        )
    }

    companion object {
        const val PATH = "/api/v1/client/log/alarm"
        private val KEY_ID_PATTERN = Regex("[A-Za-z0-9_.-]{1,32}")
    }
}
