/*
 * Adapts a Unit callback so it can be passed where a JSONObject callback is expected.
 */
package com.obtaren.qwnote.quabezo.utils

import com.obtaren.qwnote.iot.callback.Callback
import org.json.JSONObject

object QuabezoCallbacks {

    fun unit(callback: Callback<Unit>): Callback<JSONObject> {
        return object : Callback<JSONObject> {
            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }

            /**
             * The JSON payload is dropped; only the fact of success is forwarded.
             */
            override fun onSuccess(t: JSONObject) {
                callback.onSuccess(Unit)
            }
        }
    }
}
