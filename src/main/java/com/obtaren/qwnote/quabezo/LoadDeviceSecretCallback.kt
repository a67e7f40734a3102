/*
 * Runs once the device secret has been loaded. It reads the secret from the session and connects
 * to the device using the session's device id and the bound account id, continuing with
 * ConnectDeviceCallback.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class LoadDeviceSecretCallback(
    private val device: BoundDevice,
    private val session: QuabezoSessionImpl,
    private val callback: Callback<Unit>,
) : Callback<Unit> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[connect] fail(loadDeviceSecret) sn=${session.sn} code=$code msg=$msg")
        callback.onException(code, msg)
    }

    override fun onSuccess(t: Unit) {
        val devSecret = session.boundDeviceSecret()
        // A null or empty secret ends the connect chain with code "2" without contacting the
        // device.
        if (devSecret.isNullOrEmpty()) {
            callback.onException("2", "devSecret is empty")
            return
        }
        session.protocol.connectDevice(
            session.deviceId,
            device.accountId,
            devSecret,
            ConnectDeviceCallback(session, callback),
        )
    }
}

private const val TAG = "QuabezoSession"
