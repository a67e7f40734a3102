/*
 * Wraps the voiceprint RPC interface in two calls that report through QNCallback. authorize sends
 * a request with a fresh random id and signals success without reading the result. query sends an
 * optional orgId and converts the result model into a VoicePrintConfig. Both share one failure
 * path: the RPC code and reason become an error code and message, which go with the callback to
 * ErrorReporter.reportError. The RPC service defaults to the LiteRPC instance and can be passed in
 * instead.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.voiceprint.idl.MoziAuthorizeVoicePrintRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziAuthorizeVoicePrintResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziGetVoicePrintConfigRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziGetVoicePrintConfigResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziVoicePrintAppI
import com.obtaren.qwnote.rpc.LiteRPC
import app.account.util.ErrorReporter
import java.util.UUID

/**
 * Queries and authorizes the voiceprint configuration over RPC.
 */
class VoicePrintConfigService(
    private val rpcService: MoziVoicePrintAppI =
        LiteRPC.getInstance().getService(MoziVoicePrintAppI::class.java)
) {
    fun authorize(callback: QNCallback<Unit>) {
        val request = MoziAuthorizeVoicePrintRequestModel().apply {
            // A new UUID is generated on each call, so every authorization carries its own
            // reqeustId.
            reqeustId = UUID.randomUUID().toString()
        }
        rpcService.authorizeVoicePrint(
            request,
            object : RpcRequestHandler<MoziAuthorizeVoicePrintResultModel>() {
                override fun onLoadSuccess(result: MoziAuthorizeVoicePrintResultModel?) {
                    // The result model is ignored, so any successful load, even a null one, counts
                    // as authorized.
                    callback.onSuccess(Unit)
                }

                override fun onException(code: String, reason: String, exception: Throwable?) {
                    val error = ResultError(code, reason)
                    // The message falls back from a non-blank reason to the exception message,
                    // then to MESSAGE_RPC_FAILED. For example, a blank reason and no exception
                    // give "voiceprint config request failed".
                    val message = error.reason?.takeIf { it.isNotBlank() }
                        ?: exception?.message.orEmpty().ifBlank { MESSAGE_RPC_FAILED }
                    // A blank or missing code is replaced by ERROR_RPC, and the same text fills
                    // both message arguments.
                    ErrorReporter.reportError(
                        error.code?.takeIf { it.isNotBlank() } ?: ERROR_RPC,
                        message,
                        message,
                        callback
                    )
                }
            }
        )
    }

    fun query(orgId: Long? = null, callback: QNCallback<VoicePrintConfig>) {
        // orgId is passed through unchanged, null included.
        val request = MoziGetVoicePrintConfigRequestModel().apply { this.orgId = orgId }
        rpcService.getVoicePrintConfig(
            request,
            object : RpcRequestHandler<MoziGetVoicePrintConfigResultModel>() {
                override fun onLoadSuccess(result: MoziGetVoicePrintConfigResultModel?) {
                    // A null result is reported as an invalid response rather than mapped to
                    // default values.
                    if (result == null) {
                        ErrorReporter.reportError(
                            ERROR_INVALID_RESPONSE,
                            MESSAGE_INVALID_RESPONSE,
                            MESSAGE_INVALID_RESPONSE,
                            callback
                        )
                        return
                    }
                    // Comparing with true turns null flags into false, and orEmpty turns a null
                    // text into an empty string.
                    callback.onSuccess(
                        VoicePrintConfig(
                            enabled = result.enableVoicePrint == true,
                            hasRecord = result.hasVoicePrintRecord == true,
                            readText = result.text.orEmpty(),
                            hitGray = result.hitGray == true
                        )
                    )
                }

                override fun onException(code: String, reason: String, exception: Throwable?) {
                    val error = ResultError(code, reason)
                    // Uses the same fallback order as authorize, so both calls build failure codes
                    // and messages the same way.
                    val message = error.reason?.takeIf { it.isNotBlank() }
                        ?: exception?.message.orEmpty().ifBlank { MESSAGE_RPC_FAILED }
                    ErrorReporter.reportError(
                        error.code?.takeIf { it.isNotBlank() } ?: ERROR_RPC,
                        message,
                        message,
                        callback
                    )
                }
            }
        )
    }

    companion object {
        /**
         * Used when the RPC gives no non-blank code.
         */
        private const val ERROR_RPC = "voiceprint_config_rpc_failed"
        private const val MESSAGE_RPC_FAILED = "voiceprint config request failed"
        /**
         * Used only when the call succeeds but returns no result model.
         */
        private const val ERROR_INVALID_RESPONSE = "voiceprint_config_invalid_response"
        private const val MESSAGE_INVALID_RESPONSE = "voiceprint config response is empty"
    }
}
