/*
 * Fetches a file-encryption secret from the remote provider first, and falls back to the local
 * provider, looked up by device id, when the remote answer is blank or fails. Only a non-blank
 * remote secret is written to the shared cache. The local fallback is never cached, and clear only
 * empties that cache.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback

internal class QuabezoFileEncryptionSecretResolver(
    private val localSecretProvider: (String) -> String?,
    private val remoteSecretProvider: (
        identity: QuabezoFileEncryptionIdentity,
        Callback<String>
        ) -> Unit
) {

    companion object {
        private const val ERROR_SECRET_MISSING = "quabezo_file_encryption_secret_missing"
    }

    fun resolve(identity: QuabezoFileEncryptionIdentity, callback: Callback<String>) {
        remoteSecretProvider(identity, object : Callback<String> {
            override fun onSuccess(t: String?) {
                if (t.isNullOrBlank()) {
                    // Remote secret missing: fall back to the locally stored one
                    val localSecret = localSecretProvider(identity.deviceId)?.takeIf { it.isNotBlank() }
                        ?: run {
                            callback.onException(ERROR_SECRET_MISSING, "A1 file encryption secret is missing")
                            return
                        }
                    callback.onSuccess(localSecret)
                    return
                }
                QuabezoFileEncryptionSecretCache.put(identity, t)
                callback.onSuccess(t)
            }

            // On remote failure, a non-blank local secret still counts as success. Otherwise the
            // remote code and message pass through unchanged, whereas a blank remote success
            // reports ERROR_SECRET_MISSING instead.
            override fun onException(code: String, msg: String) {
                val localSecret = localSecretProvider(identity.deviceId)?.takeIf { it.isNotBlank() }
                if (localSecret != null) {
                    callback.onSuccess(localSecret)
                } else {
                    callback.onException(code, msg)
                }
            }
        })
    }

    fun clear() {
        QuabezoFileEncryptionSecretCache.clear()
    }
}
