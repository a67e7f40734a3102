/*
 * Checks the device's activation info against the session SN before the server is asked to bind
 * and activate the device. On a match, it sends the info string, MAC and service id from the JSON
 * and continues with BindAndActiveCallback. A missing or mismatched SN fails with code "1018" and
 * an empty message.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject

internal class ActiveInfoCallback(
    private val session: QuabezoSessionImpl,
    private val callback: Callback<Unit>,
    private val deviceInfo: JSONObject,
) : Callback<JSONObject> {
    override fun onException(code: String, msg: String) {
        QuabezoTraceUtils.e(TAG, "[bind] fail(getActiveInfo) sn=${session.sn} code=$code msg=$msg")
        callback.onException(code, msg)
    }

    override fun onSuccess(activeInfo: JSONObject) {
        // An absent or non-string sn gives null. For example, session SN "a1B2" accepts a reported
        // "XYZ0A1B2" by suffix with case ignored, while a longer session SN must equal the
        // reported one. A reported SN of four or fewer characters is always rejected.
        val resultSn = activeInfo.opt("sn") as? String
        // A 4-character session SN is matched against the end of the reported SN.
        val validSn = resultSn != null && resultSn.length > 4 &&
            if (session.sn.length == 4) resultSn.endsWith(session.sn, ignoreCase = true)
            else resultSn.equals(session.sn, ignoreCase = true)
        if (!validSn) {
            QuabezoTraceUtils.e(TAG, "[bind] fail(identity): missing or mismatched device SN")
            callback.onException(QuabezoErrors.ERROR_DEVICE_IDENTITY_MISMATCH, "")
            return
        }
        // optString and optInt return an empty string and 0 for missing keys, so absent fields are
        // sent rather than rejected.
        session.server.bindAndActive(
            session.corpId(),
            session.sn,
            activeInfo.optString("info"),
            activeInfo.optString("mac"),
            activeInfo.optInt("dev_serv_id"),
            BindAndActiveCallback(session, callback, deviceInfo),
        )
    }
}

private const val TAG = "QuabezoSession"
