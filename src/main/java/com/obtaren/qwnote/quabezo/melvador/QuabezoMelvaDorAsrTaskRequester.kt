/*
 * Validates an ASR request, then creates a translate task over RPC and hands back the task's
 * audio-stream WSS URL through a callback. Bad device or account input fails at once, on the
 * calling path, with no RPC. Otherwise exactly one of onSuccess or onFailure follows from the RPC
 * handler. Failure codes and messages come from the companion constants unless the RPC supplies
 * non-blank ones of its own.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateTranslateTaskRequestModel
import com.obtaren.qwnote.quabezo.melvador.rpc.model.CreateTranslateTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import java.util.UUID

internal class QuabezoMelvaDorAsrTaskRequester(
    private val service: DeviceTaskIService,
) {
    fun request(
        request: MelvaDorAsrRequest,
        callback: QuabezoMelvaDorAsrTaskCallback,
    ) {
        // The device id must parse as a positive Long: "42" passes, while "0", "-3" and "abc"
        // fail.
        val deviceId = request.deviceId.toLongOrNull()
        if (deviceId == null || deviceId <= 0L) {
            callback.onFailure(ERROR_INVALID_DEVICE, MESSAGE_INVALID_DEVICE)
            return
        }
        val accountId = request.accountId
        // Rejects a blank account id or a negative account type before any network call.
        if (accountId.isBlank() || request.accountType < 0) {
            callback.onFailure(ERROR_INVALID_ACCOUNT, MESSAGE_INVALID_ACCOUNT)
            return
        }

        val model = CreateTranslateTaskRequestModel().apply {
            this.accountType = request.accountType
            this.accountId = accountId
            // Generates a new random id on every call, so each task request carries its own
            // requestId.
            this.requestId = UUID.randomUUID().toString()
            this.deviceId = deviceId
            // linkedMapOf keeps these attributes in the order they are listed here.
            this.attributes = linkedMapOf(
                ATTRIBUTE_FORMAT to FORMAT_OPUS,
                ATTRIBUTE_SAMPLE_RATE to SAMPLE_RATE_16K,
                ATTRIBUTE_SPEAKER_COUNT to SPEAKER_COUNT_ONE,
                ATTRIBUTE_PROTOCOL to PROTOCOL_VERSION,
                ATTRIBUTE_SCENE to SCENE_VOICE_BUTTON,
                ATTRIBUTE_SOURCE_LANGUAGE to SOURCE_LANGUAGE_MULTILINGUAL,
                ATTRIBUTE_TARGET_LANGUAGES to "",
                ATTRIBUTE_LANGUAGE_HINTS to "",
            )
        }
        service.createTranslateTask(
            model,
            object : RpcRequestHandler<CreateTranslateTaskResultModel>() {
                override fun onLoadSuccess(data: CreateTranslateTaskResultModel?) {
                    // A missing result, task or URL all become blank and are reported as an
                    // invalid response, so onSuccess only ever receives a non-blank URL.
                    val wssUrl = data?.translateTask?.audioStreamWssUrl.orEmpty()
                    if (wssUrl.isBlank()) {
                        callback.onFailure(
                            ERROR_INVALID_RESPONSE,
                            MESSAGE_INVALID_RESPONSE,
                        )
                    } else {
                        callback.onSuccess(wssUrl)
                    }
                }

                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?,
                ) {
                    // A blank code falls back to ERROR_CREATE_TASK. A blank reason falls back to
                    // the throwable's non-blank message, then to MESSAGE_CREATE_TASK_FAILED. For
                    // example, a blank code and reason with no throwable yield both defaults.
                    val error = ResultError(code, reason)
                    callback.onFailure(
                        code = error.code.ifBlank {
                            ERROR_CREATE_TASK
                        },
                        message = error.reason.ifBlank {
                            throwable?.message?.takeIf(String::isNotBlank)
                                ?: MESSAGE_CREATE_TASK_FAILED
                        },
                    )
                }
            },
        )
    }

    private companion object {
        /**
         * These codes and messages reach QuabezoMelvaDorAsrTaskCallback.onFailure, and the engine
         * forwards them to its start callback.
         */
        const val ERROR_INVALID_ACCOUNT = "audio_memo_quabezo_asr_invalid_account"
        const val ERROR_INVALID_DEVICE = "audio_memo_quabezo_asr_invalid_device"
        const val ERROR_CREATE_TASK = "audio_memo_quabezo_asr_create_task_failed"
        const val ERROR_INVALID_RESPONSE = "audio_memo_quabezo_asr_invalid_response"
        const val MESSAGE_INVALID_ACCOUNT = "Quabezo audio memo ASR account id is empty"
        const val MESSAGE_INVALID_DEVICE = "Quabezo audio memo ASR device id is invalid"
        const val MESSAGE_CREATE_TASK_FAILED = "Quabezo audio memo ASR task creation failed"
        const val MESSAGE_INVALID_RESPONSE = "createTranslateTask response has no audio stream WSS URL"

        /**
         * Keys of the attributes map built in request, each paired with one of the values defined
         * below.
         */
        const val ATTRIBUTE_FORMAT = "Format"
        const val ATTRIBUTE_SAMPLE_RATE = "SampleRate"
        const val ATTRIBUTE_SPEAKER_COUNT = "SpeakerCount"
        const val ATTRIBUTE_PROTOCOL = "Protocol"
        const val ATTRIBUTE_SCENE = "scene"
        const val ATTRIBUTE_SOURCE_LANGUAGE = "SourceLanguage"
        const val ATTRIBUTE_TARGET_LANGUAGES = "TargetLanguages"
        const val ATTRIBUTE_LANGUAGE_HINTS = "LanguageHints"

        const val FORMAT_OPUS = "opus"
        const val SAMPLE_RATE_16K = "16000"
        const val SPEAKER_COUNT_ONE = "1"
        const val PROTOCOL_VERSION = "5"
        const val SCENE_VOICE_BUTTON = "voice_button"
        const val SOURCE_LANGUAGE_MULTILINGUAL = "multilingual"
    }
}
