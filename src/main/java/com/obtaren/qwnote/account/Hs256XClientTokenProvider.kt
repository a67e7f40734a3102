/*
 * Builds and caches signed client tokens: a header and a payload JSON object are each
 * base64url-encoded without padding, joined with a dot, and signed with HMAC-SHA256 keyed by the
 * client secret. currentToken reuses the cached token while more than the refresh margin remains
 * before its expiry, and otherwise signs a new one under the instance lock and caches it.
 * invalidate clears the cache so the next call signs again. The clock is injectable, and it
 * defaults to whole seconds from the system clock.
 */
package com.obtaren.qwnote.account

import com.alibaba.fastjson.JSONObject
import com.obtaren.qwnote.rpc.LiteRpcLog
import okio.ByteString.Companion.toByteString
import java.security.GeneralSecurityException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal class Hs256XClientTokenProvider(
    private val clientId: String,
    private val secret: String,
    private val ttlSeconds: Long = DEFAULT_TTL_SECONDS,
    private val clockSeconds: () -> Long = SystemClockSeconds,
) : XClientTokenProvider {

    private data class CachedToken(
        val value: String,
        val expiresAtSeconds: Long,
    )

    /**
     * Volatile so that the lock-free read in currentToken sees a token stored by another thread.
     */
    @Volatile
    private var cachedToken: CachedToken? = null

    init {
        require(clientId.isNotBlank()) { "clientId is blank" }
        require(secret.isNotBlank()) { "client secret is blank" }
        // The lifetime must exceed the refresh margin, or a new token would already count as
        // stale: with ttl 60, expiry minus 60 equals now, the strict check fails, and every call
        // would sign again.
        require(ttlSeconds > REFRESH_AHEAD_SECONDS) { "token ttl is too short" }
    }

    override fun currentToken(): String? {
        val nowSeconds = clockSeconds()
        // Lock-free fast path: with expiry 4600, now 4539 gives 4540 > 4539 and the token is
        // reused, while now 4540 forces a refresh.
        cachedToken?.takeIf { it.expiresAtSeconds - REFRESH_AHEAD_SECONDS > nowSeconds }?.let {
            return it.value
        }
        return synchronized(this) {
            // The check is repeated under the lock so threads that waited reuse a token another
            // thread just created. If signing fails, the cache is left unchanged and null is
            // returned.
            cachedToken?.takeIf { it.expiresAtSeconds - REFRESH_AHEAD_SECONDS > nowSeconds }?.value
                ?: createToken(nowSeconds)?.also { cachedToken = it }?.value
        }
    }

    override fun invalidate() {
        synchronized(this) {
            cachedToken = null
        }
    }

    private fun createToken(nowSeconds: Long): CachedToken? {
        // For example, now 1000 with the default ttl 3600 gives 4600, which is used both as the
        // payload's exp and as the cache deadline.
        val expiresAtSeconds = nowSeconds + ttlSeconds
        val headerJson = JSONObject().apply {
            put(FIELD_TYPE, TYPE_JWT)
            put(FIELD_ALGORITHM, ALGORITHM_HS256)
        }.toJSONString()
        val payloadJson = JSONObject().apply {
            put(FIELD_CLIENT_ID, clientId)
            put(FIELD_ISSUED_AT, nowSeconds)
            put(FIELD_EXPIRES_AT, expiresAtSeconds)
        }.toJSONString()
        // Base64url output has its trailing '=' padding trimmed, and the payload and signature are
        // encoded the same way.
        val encodedHeader = headerJson.encodeToByteArray().toByteString().base64Url().trimEnd(BASE_64_PADDING)
        val encodedPayload = payloadJson.encodeToByteArray().toByteString().base64Url().trimEnd(BASE_64_PADDING)
        val signingInput = "$encodedHeader.$encodedPayload"
        return try {
            val mac = Mac.getInstance(HMAC_SHA_256)
            mac.init(SecretKeySpec(secret.encodeToByteArray(), HMAC_SHA_256))
            val signature = mac.doFinal(signingInput.encodeToByteArray())
                .toByteString()
                .base64Url()
                .trimEnd(BASE_64_PADDING)
            CachedToken(value = "$signingInput.$signature", expiresAtSeconds = expiresAtSeconds)
        } catch (error: GeneralSecurityException) {
            LiteRpcLog.e(TAG, "X-Client-Token generation failed: ${error.javaClass.simpleName}")
            null
        }
    }

    private object SystemClockSeconds : () -> Long {
        /**
         * Integer division truncates to whole seconds.
         */
        override fun invoke(): Long = System.currentTimeMillis() / MILLIS_PER_SECOND
    }

    private companion object {
        const val TAG = "XClientToken"
        const val DEFAULT_TTL_SECONDS = 3600L
        const val REFRESH_AHEAD_SECONDS = 60L
        const val MILLIS_PER_SECOND = 1_000L
        const val BASE_64_PADDING = '='
        const val TYPE_JWT = ""
        const val ALGORITHM_HS256 = ""
        const val HMAC_SHA_256 = "HmacSHA256"
        const val FIELD_TYPE = ""
        const val FIELD_ALGORITHM = ""
        const val FIELD_CLIENT_ID = "clientId"
        const val FIELD_ISSUED_AT = ""
        const val FIELD_EXPIRES_AT = "exp"
    }
}
