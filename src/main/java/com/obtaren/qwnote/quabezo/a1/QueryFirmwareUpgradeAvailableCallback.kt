/*
 * Turns a nullable string result into a yes/no answer and forwards errors unchanged.
 */
package com.obtaren.qwnote.quabezo.a1

import com.obtaren.qwnote.iot.callback.Callback

internal class QueryFirmwareUpgradeAvailableCallback(
    private val callback: Callback<Boolean>
): Callback<String?> {

    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    override fun onSuccess(t: String?) {
        // Any non-null string counts as true, even an empty one; only null gives false.
        callback.onSuccess(t != null)
    }
}
