/*
 * Runs after an earlier step succeeds, reading the bound device secret from the session and
 * passing it with the device's account id to the protocol's authDevice, whose JSON result goes to
 * the wrapped callback.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import org.json.JSONObject

internal class AuthDeviceCallback(
    private val device: BoundDevice,
    private val session: QuabezoSessionImpl,
    private val callback: Callback<JSONObject>,
) : Callback<Unit> {
    override fun onException(code: String, msg: String) { callback.onException(code, msg) }
    override fun onSuccess(t: Unit) {
        val devSecret = session.boundDeviceSecret()
        // A null or empty secret ends here with code "2", and authDevice is never called.
        if (devSecret.isNullOrEmpty()) {
            callback.onException("2", "devSecret is empty")
            return
        }
        session.protocol.authDevice(device.accountId, devSecret, callback)
    }
}
