/*
 * Ends the connect chain: the device's connect response updates the session's capabilities, then
 * success is logged with SN and device id and the caller gets Unit.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class ConnectDeviceCallback(
    private val session: QuabezoSessionImpl,
    private val callback: Callback<Unit>,
) : Callback<JSONObject> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[connect] fail(connectDevice) sn=${session.sn} code=$code msg=$msg")
        callback.onException(code, msg)
    }

    override fun onSuccess(response: JSONObject) {
        // Capabilities are updated before success is reported, so the caller sees them already
        // applied.
        session.updateCapabilities(response)
        QuabezoTraceUtils.i(TAG, "[connect] success sn=${session.sn} deviceId=${session.deviceId}")
        callback.onSuccess(Unit)
    }
}

private const val TAG = "QuabezoSession"
