/*
 * Bridges the IDL client to a LiteRpcChannel. request copies the caller's headers, adds a user
 * agent, rewrites the payload, and sends it on a channel fetched from channelProvider on every
 * call. The channel callback is translated back to the listener: 2xx responses deliver the
 * extracted body as UTF-8 bytes, and other codes and transport failures become a ResultError.
 */
package com.obtaren.qwnote.rpc.websocket

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.selrovel.idl.client.RequestListener
import com.selrovel.idl.client.RequestParams
import com.selrovel.idl.client.Transport
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.rpc.LiteRpcCallback
import com.obtaren.qwnote.rpc.LiteRpcChannel
import com.obtaren.qwnote.rpc.LiteRpcLog
import com.obtaren.qwnote.rpc.LiteRpcRequest
import com.obtaren.qwnote.rpc.LiteRpcResponse

/**
 * [Transport] implementation that forwards IDL requests over a [LiteRpcChannel].
 */
class LiteRpcServiceAdapter(
    private val channelProvider: () -> LiteRpcChannel
) : Transport() {

    override fun request(
        uri: String,
        payload: ByteArray,
        params: RequestParams,
        listener: RequestListener<ByteArray>,
    ) {
        // Copying leaves the caller's map unchanged, and a ua header the caller already supplied
        // wins over the runtime user agent.
        val headers = LinkedHashMap(params.headers ?: emptyMap())
        headers.putIfAbsent("ua", QNRuntime.userAgent())
        val rpcPayload = normalize(headers, params, payload)
        val channel = channelProvider()
        channel.request(
            LiteRpcRequest(
                uri = uri,
                payload = rpcPayload,
                headers = headers,
                timeoutMs = params.timeout.takeIf { it > 0 },
            ),
            object : LiteRpcCallback {
                override fun onSuccess(response: LiteRpcResponse) {
                    // Any code outside 200..299 is handed to toResultError instead of being read
                    // as a body.
                    if (response.code in SUCCESS_RANGE) {
                        val bodyText = extractIdlPayloadText(response.bodyText())
                        listener.onSuccess(bodyText.toByteArray(Charsets.UTF_8))
                    } else {
                        listener.onError(response.toResultError())
                    }
                }

                // The integer failure code is passed to ResultError as a string.
                override fun onFailure(code: Int, message: String) {
                    listener.onError(ResultError(code.toString(), message))
                }
            },
        )
    }

    private fun normalize(headers: MutableMap<String, String>, params: RequestParams, payload: ByteArray): ByteArray {
        // params.retries is set to 1 on the caller's params before the check below, so normalizeJson
        // always runs; a dt header the caller already set is kept.
        params.retries = 1
        headers.putIfAbsent(HEADER_DATA_TYPE, DATA_TYPE_JSON)
        return if (params.retries == 1) normalizeJson(payload) else payload
    }

    /** Unwraps a single-element JSON array payload into its only element. */
    private fun normalizeJson(payload: ByteArray): ByteArray {
        if (payload.isEmpty()) return payload
        return try {
            // For example, [{"id":1}] becomes {"id":1}, while [1,2] or an object passes through
            // unchanged; invalid JSON is logged and forwarded as is.
            val parsed = JSON.parse(payload.toString(Charsets.UTF_8))
            if (parsed is JSONArray && parsed.size == 1) {
                JSON.toJSONBytes(parsed[0])
            } else {
                payload
            }
        } catch (ex: JSONException) {
            LiteRpcLog.w(TAG, "[normalize] invalid JSON payload: ${ex.message}")
            payload
        }
    }

    private companion object {
        const val TAG = "LiteRpcServiceAdapter"
        const val HEADER_DATA_TYPE = "dt"
        const val DATA_TYPE_JSON = "j"
        const val DATA_TYPE_PACK = "p"
        val SUCCESS_RANGE = 200..299
    }
}
