/*
 * Checks an audio memo ASR request, asks DeviceTaskIService.requestTingwuRealtimeAsr for
 * credentials, and reports the outcome through NuiMelvaDorAsrCredentialCallback. A bad device id
 * or account fails at once, before any remote call. Otherwise it builds a
 * CreateTranslateTaskRequestModel with fixed PCM, 16 kHz and multilingual attributes, plus the
 * current system language as a hint. The remote callback either maps an error to a non-blank code
 * and reason, or accepts the response only when appKey, token and url are all present.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateTranslateTaskRequestModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.RequestTingwuRealtimeAsrResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONArray
import java.util.UUID

/**
 * Holds no mutable state, so one instance can serve every request; the language provider is called
 * inside request, not at construction.
 */
internal class NuiMelvaDorAsrCredentialRequester(
    private val service: DeviceTaskIService,
    private val systemLanguageProvider: () -> String
) {

    fun request(request: MelvaDorAsrRequest, callback: NuiMelvaDorAsrCredentialCallback) {
        // deviceId arrives as a string: "42" passes, while "abc", "0" or "-5" are rejected here
        // and no RPC is made.
        val numericDeviceId = request.deviceId.toLongOrNull()
        if (numericDeviceId == null || numericDeviceId <= 0L) {
            QuabezoTraceUtils.w(TAG, "[credential] rejected reason=invalid_device")
            callback.onFailure(ERROR_INVALID_DEVICE, MESSAGE_INVALID_DEVICE)
            return
        }
        // An accountType of zero is accepted; only negative values and blank ids are rejected.
        if (request.accountId.isBlank() || request.accountType < 0) {
            QuabezoTraceUtils.w(TAG, "[credential] rejected reason=empty_account")
            callback.onFailure(ERROR_INVALID_ACCOUNT, MESSAGE_INVALID_ACCOUNT)
            return
        }

        val model = CreateTranslateTaskRequestModel().apply {
            accountType = request.accountType
            accountId = request.accountId
            // A new random requestId is made on every call, so a retried request goes out with a
            // different id.
            requestId = UUID.randomUUID().toString()
            deviceId = numericDeviceId
            // linkedMapOf keeps the attributes in insertion order. LanguageHints is a JSON array
            // string with one language: a system language of "en" gives ["en"].
            attributes = linkedMapOf(
                ATTRIBUTE_FORMAT to FORMAT_PCM,
                ATTRIBUTE_SAMPLE_RATE to SAMPLE_RATE_16K,
                ATTRIBUTE_SOURCE_LANGUAGE to SOURCE_LANGUAGE_MULTILINGUAL,
                ATTRIBUTE_LANGUAGE_HINTS to JSONArray(listOf(systemLanguageProvider())).toString()
            )
            fid = AUDIO_MEMO_FID
        }

        QuabezoTraceUtils.i(
            TAG,
            "[credential] request deviceId=${numericDeviceId} accountType=${model.accountType} " +
                "fid=${model.fid} format=$FORMAT_PCM sampleRate=$SAMPLE_RATE_16K"
        )
        service.requestTingwuRealtimeAsr(
            model,
            object : RpcRequestHandler<RequestTingwuRealtimeAsrResultModel>() {
                // Blank codes and reasons fall back to this class's constants; the reason prefers
                // the server text, then the throwable message, then the default.
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    val errorResult = ResultError(code, reason)
                    val resolvedCode = errorResult.code
                        .takeIf(String::isNotBlank)
                        ?: ERROR_REQUEST_CREDENTIALS
                    val resolvedReason = errorResult.reason
                        .takeIf(String::isNotBlank)
                        ?: throwable?.message?.takeIf(String::isNotBlank)
                        ?: MESSAGE_REQUEST_CREDENTIALS_FAILED
                    QuabezoTraceUtils.w(
                        TAG,
                        "[credential] failed code=$resolvedCode throwable=${throwable?.javaClass?.simpleName.orEmpty()}"
                    )
                    callback.onFailure(resolvedCode, resolvedReason)
                }

                // A null result is treated like an empty one: every field becomes "", and the
                // completeness check below rejects it.
                override fun onLoadSuccess(result: RequestTingwuRealtimeAsrResultModel?) {
                    val credentials = NuiMelvaDorAsrCredentials(
                        appKey = result?.appKey.orEmpty(),
                        token = result?.token.orEmpty(),
                        url = result?.url.orEmpty()
                    )
                    // Logs only whether each credential field is present, never its value.
                    QuabezoTraceUtils.i(
                        TAG,
                        "[credential] response appKeyPresent=${credentials.appKey.isNotBlank()} " +
                            "tokenPresent=${credentials.token.isNotBlank()} " +
                            "urlPresent=${credentials.url.isNotBlank()}"
                    )
                    // All three fields must be non-blank. A response with appKey and url but no
                    // token yields ERROR_INVALID_RESPONSE, never a partial onSuccess.
                    if (credentials.appKey.isBlank() ||
                        credentials.token.isBlank() ||
                        credentials.url.isBlank()
                    ) {
                        QuabezoTraceUtils.w(TAG, "[credential] rejected reason=incomplete_response")
                        callback.onFailure(ERROR_INVALID_RESPONSE, MESSAGE_INVALID_RESPONSE)
                        return
                    }
                    callback.onSuccess(credentials)
                }
            }
        )
    }

    companion object {
        private const val ERROR_INVALID_DEVICE = "audio_memo_nui_asr_invalid_device"
        private const val ERROR_INVALID_ACCOUNT = "audio_memo_nui_asr_invalid_account"
        private const val ERROR_REQUEST_CREDENTIALS = "audio_memo_nui_asr_request_credentials_failed"
        private const val ERROR_INVALID_RESPONSE = "audio_memo_nui_asr_invalid_response"

        private const val MESSAGE_INVALID_DEVICE = "NUI audio memo ASR device id is invalid"
        private const val MESSAGE_INVALID_ACCOUNT = "NUI audio memo ASR account id is empty"
        private const val MESSAGE_REQUEST_CREDENTIALS_FAILED =
            "NUI audio memo ASR credential request failed"
        private const val MESSAGE_INVALID_RESPONSE =
            "requestTingwuRealtimeAsr response has incomplete credentials"

        private const val TAG = "NuiMelvaDorAsr"
        private const val AUDIO_MEMO_FID = 0L
        private const val ATTRIBUTE_FORMAT = "Format"
        private const val ATTRIBUTE_SAMPLE_RATE = "SampleRate"
        private const val ATTRIBUTE_SOURCE_LANGUAGE = "SourceLanguage"
        private const val ATTRIBUTE_LANGUAGE_HINTS = "LanguageHints"
        private const val FORMAT_PCM = "pcm"
        private const val SAMPLE_RATE_16K = "16000"
        private const val SOURCE_LANGUAGE_MULTILINGUAL = "multilingual"
    }
}
