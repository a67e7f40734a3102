/*
 * Handles the server's bind-and-active reply. On success it stores the device id on the session,
 * then sends the device an activation command with the returned code, corp id and timestamp. The
 * command also carries a locale picked from those listed in the device info, and
 * ActiveDeviceCallback continues the chain.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class BindAndActiveCallback(
    private val session: QuabezoSessionImpl,
    private val callback: Callback<Unit>,
    private val deviceInfo: JSONObject,
) : Callback<BindAndActiveResult> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[bind] fail(bindAndActive) sn=${session.sn} code=$code msg=$msg")
        callback.onException(code, msg)
    }

    override fun onSuccess(result: BindAndActiveResult) {
        // Stored on the session before activation, because other steps read the id from there,
        // such as connectDevice in LoadDeviceSecretCallback.
        session.deviceId = result.devId
        session.protocol.activeDevice(
            result.devId,
            result.activeCode,
            result.corpId,
            result.timestamp,
            QuabezoDeviceLocale.currentAppLocale(QuabezoDeviceLocale.supportedLocales(deviceInfo)),
            ActiveDeviceCallback(session, result, callback),
        )
    }
}

private const val TAG = "QuabezoSession"
