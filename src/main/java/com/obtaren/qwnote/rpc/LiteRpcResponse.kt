/*
 * Wraps a raw response and can derive a business-level error from a successful HTTP body.
 */
package com.obtaren.qwnote.rpc

import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.rpc.websocket.LiteRpcJson
import org.json.JSONObject

data class LiteRpcResponse(
    val code: Int,
    val payload: ByteArray = ByteArray(0),
    val headers: Map<String, String> = emptyMap(),
    val message: String? = null,
) {
    fun bodyText(): String = String(payload, Charsets.UTF_8)

    internal fun businessError(): QNError? {
        // Only 2xx responses whose body is a JSON object are checked. For example,
        // {"code":401,"reason":"x"} yields QNError("401","x","x"), while a missing code reads as 0
        // and yields null.
        if (code !in 200..299) return null
        val body = LiteRpcJson.parseBody(payload) as? JSONObject ?: return null
        val businessCode = body.optInt("code")
        if (businessCode == 0 || businessCode == 200) return null
        val reason = if (body.isNull("reason")) "" else body.optString("reason")
        return QNError(businessCode.toString(), reason, reason)
    }
}
