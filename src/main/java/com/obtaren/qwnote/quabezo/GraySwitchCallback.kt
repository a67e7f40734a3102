/*
 * Adapts a JSON reply into a string map by converting its "body" object with
 * QuabezoJson.toStringMap. A missing or non-object body is replaced by an empty JSONObject, and
 * errors pass through unchanged.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.utils.QuabezoJson

internal class GraySwitchCallback(
    private val callback: com.obtaren.qwnote.iot.callback.Callback<Map<String, String>>
) : com.obtaren.qwnote.iot.callback.Callback<org.json.JSONObject> {
    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    override fun onSuccess(msgObj: org.json.JSONObject) {
        callback.onSuccess(
            QuabezoJson.toStringMap(
                msgObj.optJSONObject("body") ?: org.json.JSONObject()
            )
        )
    }
}
