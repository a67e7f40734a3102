/*
 * When the device info JSON arrives, it asks the protocol for activation info. It carries the
 * device info along so BindAndActiveCallback can later pick a locale from it. Failures are logged
 * with the session SN and forwarded unchanged.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class DeviceInfoCallback(
    private val session: QuabezoSessionImpl,
    private val callback: Callback<Unit>,
) : Callback<JSONObject> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[bind] fail(getDeviceInfo) sn=${session.sn} code=$code msg=$msg")
        callback.onException(code, msg)
    }

    override fun onSuccess(deviceInfo: JSONObject) {
        session.protocol.getActiveInfo(ActiveInfoCallback(session, callback, deviceInfo))
    }
}

private const val TAG = "QuabezoSession"
