/*
 * Delivers a client alarm report over the LiteRPC (LWP) connection, over a signed HTTP POST, or
 * over LWP with HTTP fallback, depending on the ClientAlarmChannel. send picks the route: HTTP
 * goes straight to sendHttp, LWP fails fast when the connection is not usable, and AUTO resends
 * over HTTP through sendFallback when the LWP call fails or the alarm is not accepted. Both routes
 * end in complete, which turns a status code and body text into a ReportClientAlarmResultModel or
 * an error on the callback. The runtime environment and service base URL are read once, at
 * construction.
 */
package com.obtaren.qwnote.framework.diagnostics.clientalarm

import com.alibaba.fastjson.JSON
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmRequestModel
import com.obtaren.qwnote.framework.diagnostics.clientlog.idl.ReportClientAlarmResultModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcCallback
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteRpcRequest
import com.obtaren.qwnote.rpc.LiteRpcResponse
import com.obtaren.qwnote.rpc.QNHttpRPC
import app.account.util.ErrorReporter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * The default HTTP client uses 10 second connect, read and write timeouts and does not retry on
 * connection failure, so OkHttp reports a failed POST instead of resending it.
 */
internal class NetworkClientAlarmTransport(
    private val account: AccountService,
    private val signer: ClientAlarmSigner,
    private val http: QNHttpRPC = QNHttpRPC(
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build(),
    ),
) : ClientAlarmTransport {
    private val liteRpc = LiteRPC.getInstance()
    /**
     * send rejects every alarm once the current environment differs from this snapshot, because
     * serviceBaseUrl was read at the same moment and would point at the old environment.
     */
    private val environment = QNRuntime.environment
    private val serviceBaseUrl = LiteRpcConfig.serviceBaseUrl()

    override fun send(
        request: ReportClientAlarmRequestModel,
        channel: ClientAlarmChannel,
        callback: QNCallback<ReportClientAlarmResultModel>,
    ) {
        if (QNRuntime.environment != environment) {
            ErrorReporter.reportError(
                "alarm_environment_changed",
                "alarm_environment_changed",
                "alarm_environment_changed",
                callback,
            )
            return
        }
        if (channel == ClientAlarmChannel.HTTP) {
            sendHttp(request, callback)
            return
        }
        val uid = request.uid
        // LWP is used only when the request's uid equals the signed-in account and the connection
        // is READY; otherwise LWP mode fails with lwp_not_ready and AUTO mode goes to HTTP with
        // reason disconnected.
        if (uid == null || uid != account.currentAccountId()
            || liteRpc.connectionState() != LiteRpcConnectionState.READY
        ) {
            if (channel == ClientAlarmChannel.LWP) {
                ErrorReporter.reportError("lwp_not_ready", "lwp_not_ready", "lwp_not_ready", callback)
            } else {
                // The JSON round trip builds a separate request object, so marking it as a
                // fallback leaves the caller's request unchanged.
                val fallback = JSON.parseObject(JSON.toJSONString(request), ReportClientAlarmRequestModel::class.java)
                fallback.channelFallback = true
                fallback.lwpFailReason = "disconnected"
                sendHttp(fallback, callback)
            }
            return
        }
        val body = JSON.toJSONBytes(request)
        // The LWP call has a 3 second timeout, much shorter than the HTTP client's 10 seconds,
        // leaving time for the AUTO fallback.
        liteRpc.request(
            LiteRpcRequest("/r/Adaptor/ClientLogI/reportAlarm", body, timeoutMs = 3_000L),
            object : LiteRpcCallback {
                // In AUTO mode a failed LWP delivery is retried over HTTP.
                private fun handleFailure(error: QNError) {
                    if (channel == ClientAlarmChannel.AUTO) {
                        // Code -4102 is reported as timeout; any other code becomes lwp_<code> cut
                        // to 32 characters, so code 503 gives lwp_503.
                        val reason = if (error.code == "-4102") "timeout" else "lwp_${error.code}".take(32)
                        sendFallback(request, reason, callback)
                    } else {
                        callback.onException(error)
                    }
                }

                override fun onSuccess(response: LiteRpcResponse) {
                    // Errors that complete passes to this inner callback go through handleFailure,
                    // so in AUTO mode a rejected LWP reply is also resent over HTTP.
                    complete(response.code, response.bodyText(), object : QNCallback<ReportClientAlarmResultModel> {
                        override fun onSuccess(value: ReportClientAlarmResultModel) {
                            // A duplicated receipt counts as delivered; only AUTO mode resends a
                            // receipt that is neither accepted nor duplicated, with reason
                            // notAccepted.
                            if (value.accepted || value.duplicated || channel != ClientAlarmChannel.AUTO) {
                                callback.onSuccess(value)
                            } else {
                                sendFallback(request, "notAccepted", callback)
                            }
                        }

                        override fun onException(error: QNError) {
                            handleFailure(error)
                        }
                    }, response.message)
                }

                override fun onFailure(code: Int, message: String) {
                    handleFailure(QNError(code.toString(), message, message))
                }
            },
        )
    }

    private fun sendFallback(
        request: ReportClientAlarmRequestModel,
        reason: String,
        callback: QNCallback<ReportClientAlarmResultModel>,
    ) {
        val fallback = JSON.parseObject(JSON.toJSONString(request), ReportClientAlarmRequestModel::class.java)
        fallback.channelFallback = true
        fallback.lwpFailReason = reason
        sendHttp(fallback, callback)
    }

    private fun sendHttp(
        request: ReportClientAlarmRequestModel,
        callback: QNCallback<ReportClientAlarmResultModel>,
    ) {
        // Without a configured signer the HTTP route stops here, so no unsigned POST is sent.
        if (!signer.isConfigured) {
            ErrorReporter.reportError(
                "alarm_signing_not_configured",
                "alarm_signing_not_configured",
                "alarm_signing_not_configured",
                callback,
            )
            return
        }
        val body = JSON.toJSONBytes(request)
        val headers = try {
            // The signature covers exactly the bytes posted below, plus the current time in
            // milliseconds and a 32-character hex nonce made from a UUID with its dashes removed.
            signer.headers(body, System.currentTimeMillis(), UUID.randomUUID().toString().replace("-", ""))
        } catch (_: GeneralSecurityException) {
            ErrorReporter.reportError("alarm_signing_failed", "alarm_signing_failed", "alarm_signing_failed", callback)
            return
        }
        val builder = Request.Builder()
            .url("$serviceBaseUrl${ClientAlarmSigner.PATH}")
            .header("User-Agent", QNRuntime.userAgent())
            .header("deviceId", QNRuntime.deviceId())
            .post(RequestBody.create(JSON_TYPE, body))
        // Signer headers come after the fixed ones, and header() replaces earlier values, so a
        // signer header with the same name overrides User-Agent or deviceId.
        for ((name, value) in headers) builder.header(name, value)
        val uid = request.uid
        // The access token is attached only when the alarm belongs to the signed-in account.
        if (uid != null && uid == account.currentAccountId()) {
            val token = account.currentToken()
            if (!token.isNullOrBlank()) builder.header("accessToken", token)
        }
        http.call(builder.build(), object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Connect and timeout failures drop the IOException detail and surface only as
                // http_network_failed.
                callback.onException(QNError("http_network_failed", "http_network_failed", "http_network_failed"))
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path, including the early return when the body
                // cannot be read.
                response.use {
                    val text = try {
                        response.body()?.string()
                    } catch (_: IOException) {
                        callback.onException(QNError("http_body_read_failed", "http_body_read_failed", "http_body_read_failed"))
                        return
                    }
                    // A missing body becomes an empty string, which fails JSON parsing in complete
                    // and is reported as alarm_invalid_response for a 2xx status.
                    complete(response.code(), text.orEmpty(), callback, response.message())
                }
            }
        })
    }

    private fun complete(
        code: Int,
        body: String,
        callback: QNCallback<ReportClientAlarmResultModel>,
        fallbackMessage: String?,
    ) {
        // For a non-2xx status the message is the body's string message, else its string reason,
        // else the transport message, else the status number; for example, 503 with a non-JSON
        // body and a null message gives 503.
        if (code !in 200..299) {
            val reason = try {
                val json = JSONObject(body)
                json.opt("message") as? String ?: json.opt("reason") as? String
            } catch (_: JSONException) {
                null
            }
            val message = reason ?: fallbackMessage ?: code.toString()
            ErrorReporter.reportError(code.toString(), message, message, callback)
            return
        }
        val result = try {
            val root = JSONObject(body)
            // The receipt may be wrapped in a "payload" object or a JSON string.
            val payload = if (root.has("payload")) {
                when (val value = root.get("payload")) {
                    is JSONObject -> value
                    is String -> JSONObject(value)
                    else -> throw JSONException("invalid alarm payload")
                }
            } else {
                root
            }
            // A success field that is present but not exactly true is a rejection, and its code
            // defaults to alarm_rejected; for example, success false with no code or message
            // yields alarm_rejected as both code and message.
            if (payload.has("success") && payload.opt("success") != true) {
                val errorCode = payload.optString("code", "alarm_rejected")
                val message = payload.opt("message") as? String
                    ?: payload.opt("reason") as? String
                    ?: errorCode
                callback.onException(QNError(errorCode, message, message))
                return
            }
            // The receipt is the data object when present, otherwise the payload itself, and it
            // must carry accepted and duplicated as real booleans or the whole response counts as
            // invalid.
            val receipt = if (payload.has("data")) payload.getJSONObject("data") else payload
            if (receipt.opt("accepted") !is Boolean || receipt.opt("duplicated") !is Boolean) {
                throw JSONException("missing alarm receipt")
            }
            ReportClientAlarmResultModel().apply {
                accepted = receipt.getBoolean("accepted")
                duplicated = receipt.getBoolean("duplicated")
                throttled = receipt.optBoolean("throttled")
                val value = receipt.optString("reportId")
                // optString gives an empty string for a missing reportId; blank values and the
                // literal text null both become a null reportId.
                reportId = value.ifBlank { null }?.takeIf { it != "null" }
            }
        } catch (_: JSONException) {
            ErrorReporter.reportError(
                "alarm_invalid_response",
                "alarm_invalid_response",
                "alarm_invalid_response",
                callback,
            )
            return
        }
        callback.onSuccess(result)
    }

    private companion object {
        val JSON_TYPE = MediaType.parse("application/json; charset=utf-8")!!
    }
}
