/*
 * Sends OkHttp requests asynchronously and logs each request, response and failure before passing
 * it on to the caller's callback. Authorization header values are masked in the log, and bodies go
 * through LiteRpcLogRedactor before they are logged. The shared instance uses one default client
 * for callers that don't supply their own.
 */
package com.obtaren.qwnote.rpc

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okio.Buffer

class QNHttpRPC(private val client: OkHttpClient = OkHttpClient()) {

    fun call(request: Request, callback: Callback): Call {
        val call = client.newCall(request)

        // The body is written into a temporary Buffer only for logging. A write failure is logged
        // as a placeholder and does not stop the call.
        val requestBody = try {
            Buffer().use { buffer ->
                request.body()?.writeTo(buffer)
                buffer.readUtf8()
            }
        } catch (exception: IOException) {
            "<read failed: ${exception.javaClass.simpleName}>"
        }
        val headers = request.headers()
        LiteRpcLog.i(
            TAG,
            "[request] method=${request.method()} url=${request.url()} " +
                "headers=${(0 until headers.size()).joinToString(", ") { index ->
                    val name = headers.name(index)
                    if (name.equals("Authorization", ignoreCase = true)) {
                        "$name=<redacted>"
                    } else {
                        "$name=${headers.value(index)}"
                    }
                }} " +
                "requestBody=${LiteRpcLogRedactor.redactBody(requestBody)}"
        )
        // This wrapper logs every outcome first and then forwards it unchanged to the caller's
        // callback.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                LiteRpcLog.w(TAG, "[failure] method=${call.request().method()} url=${call.request().url()} error=$e")
                callback.onFailure(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                val responseBody = try {
                    // peekBody copies at most 64 KiB without consuming the response, so the caller
                    // can still read the full body afterwards.
                    response.peekBody(MAX_RESPONSE_LOG_BYTES).string()
                } catch (exception: IOException) {
                    "<read failed: ${exception.javaClass.simpleName}>"
                }
                LiteRpcLog.i(
                    TAG,
                    "[response] code=${response.code()} message=${response.message()} " +
                        "responseBody=${LiteRpcLogRedactor.redactBody(responseBody)}"
                )
                callback.onResponse(call, response)
            }
        })
        // The returned call is already enqueued, so callers can use it to cancel it.
        return call
    }

    companion object {
        private const val TAG = "QNHttpRPC"
        private const val MAX_RESPONSE_LOG_BYTES = 64L * 1024L

        @JvmStatic
        val instance: QNHttpRPC = QNHttpRPC()
    }
}
