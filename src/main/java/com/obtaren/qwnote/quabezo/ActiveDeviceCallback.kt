/*
 * Handles the device's activation reply in the bind chain. Success passes the earlier bind result
 * to the session's report step, and failures are logged with the session SN and forwarded.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class ActiveDeviceCallback(
    private val session: QuabezoSessionImpl,
    private val result: BindAndActiveResult,
    private val callback: Callback<Unit>,
) : Callback<JSONObject> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[bind] fail(activeDevice) sn=${session.sn} code=$code msg=$msg")
        callback.onException(code, msg)
    }
    /**
     * The activation response JSON is not read; only the stored bind result is reported.
     */
    override fun onSuccess(t: JSONObject) {
        session.report(result, callback)
    }
}

private const val TAG = "QuabezoSession"
