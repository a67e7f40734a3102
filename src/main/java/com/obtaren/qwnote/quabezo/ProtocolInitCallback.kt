/*
 * A callback whose successful status result is discarded; failures are only logged at info level
 * under the onProtocolConnected 4G status tag.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

class ProtocolInitCallback : Callback<QuabezoDeviceStatus> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.i(TAG, "[onProtocolConnected] 4G status failed code=$code msg=$msg")
    }

    override fun onSuccess(t: QuabezoDeviceStatus) = Unit
}

private const val TAG = "QuabezoSession"
