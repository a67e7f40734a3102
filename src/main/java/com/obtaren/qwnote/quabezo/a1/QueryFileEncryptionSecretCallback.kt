/*
 * Adapts a map-valued result into a single-string callback. Errors pass through unchanged, and on
 * success only the file_encrypt_secret entry is passed on.
 */
package com.obtaren.qwnote.quabezo.a1

import com.obtaren.qwnote.quabezo.QuabezoDeviceSetting
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryFileEncryptionSecretCallback(
    private val callback: Callback<String>
): Callback<Map<String, String>> {

    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    override fun onSuccess(t: Map<String, String>) {
        // Map.get returns null for a missing key, so a missing secret reaches the caller as a null
        // success rather than as an error.
        callback.onSuccess(t.get(QuabezoDeviceSetting.FILE_ENCRYPT_SECRET))
    }
}
