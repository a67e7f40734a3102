/*
 * A callback for a device-status refresh whose result is discarded; only failures are recorded,
 * logged at info level with code and message.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

class DeviceStatusCallback : Callback<QuabezoDeviceStatus> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.i(TAG, "[deviceStatusNotify] refresh failed code=$code msg=$msg")
    }

    override fun onSuccess(t: QuabezoDeviceStatus) = Unit
}

private const val TAG = "QuabezoSession"
