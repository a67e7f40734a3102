/*
 * Logs the outcome of a request to turn device TTS on or off; neither result changes session
 * state, and the requested flag is kept only for the log lines.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class SetDeviceTtsEnabledCallback(
    private val enabled: Boolean,
) : Callback<JSONObject> {
    override fun onSuccess(t: JSONObject) {
        QuabezoTraceUtils.i("QuabezoRealtimeMinutes", "[setDeviceTtsEnabled] success enabled=$enabled")
    }

    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.i(
            "QuabezoRealtimeMinutes",
            "[setDeviceTtsEnabled] failed enabled=$enabled code=$code msg=$msg",
        )
    }
}
