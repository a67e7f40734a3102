/*
 * Reports a settings map's enable_incognito_mode as a Boolean and forwards errors unchanged.
 */
package com.obtaren.qwnote.quabezo.a1

import com.obtaren.qwnote.quabezo.QuabezoDeviceSetting
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryDeviceIncognitoModeCallback(
    private val callback: Callback<Boolean>,
) : Callback<Map<String, String>> {
    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    override fun onSuccess(t: Map<String, String>) {
        // "1" or "true" in any case gives true and any other value gives false, while a missing
        // key gives null.
        callback.onSuccess(t[QuabezoDeviceSetting.INCOGNITO_MODE]?.let { value ->
            value == "1" || value.equals("true", ignoreCase = true)
        })
    }
}
