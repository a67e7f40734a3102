/*
 * Asks the minutes service for the realtime source, target and self-look languages and turns the
 * response into QuabezoRealtimeLanguageCapabilities for the callback. One RPC is made per query
 * call, with a new request id, no task uuid and the new language list flag set. Transport errors
 * and a null response become QNErrors. In a successful response, null strings become empty
 * strings, and list entries without a language key are dropped.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.idl.MinutesAppI
import com.obtaren.qwnote.paas.record.idl.MinutesLanguageModel
import com.obtaren.qwnote.paas.record.idl.MinutesRealtimeLanguageRequestModel
import com.obtaren.qwnote.paas.record.idl.MinutesRealtimeLanguageResponseModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.RpcHelper
import app.result.ResultErrorFactory

/** Quabezo realtime language gateway backed by minutesRealtimeSupportLanguages. */
class RpcQuabezoRealtimeLanguageGateway(
    private val service: MinutesAppI = LiteRPC.instance.getService(MinutesAppI::class.java)
) : QuabezoRealtimeLanguageGateway {

    /**
     * Reports through the callback exactly once, with either capabilities or an error.
     */
    override fun query(callback: QNCallback<QuabezoRealtimeLanguageCapabilities>) {
        val request = MinutesRealtimeLanguageRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            // No task uuid is sent, so the query is not tied to a task.
            this.taskUuid = null
            this.enableUseNewLanguageList = true
        }
        service.minutesRealtimeSupportLanguages(
            request,
            object : RpcRequestHandler<MinutesRealtimeLanguageResponseModel>() {
                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?
                ) {
                    // Builds a ResultError from the RPC code and reason, then falls back to
                    // ERROR_QUERY_LANGUAGE and the throwable's message when these are blank.
                    val error = ResultErrorFactory.createResultError(
                        code,
                        "code",
                        reason,
                        "reason",
                        code,
                        reason
                    )
                    callback.onException(
                        QNError(
                            error.codeOr(ERROR_QUERY_LANGUAGE),
                            error.messageOr(
                                throwable,
                                ERROR_QUERY_LANGUAGE
                            )
                        )
                    )
                }

                override fun onLoadSuccess(result: MinutesRealtimeLanguageResponseModel?) {
                    // Only a missing response body is an error here; empty language lists still
                    // count as success.
                    if (result == null) {
                        callback.onException(
                            QNError(
                                ERROR_INVALID_RESPONSE,
                                "language response is empty"
                            )
                        )
                        return
                    }
                    callback.onSuccess(
                        QuabezoRealtimeLanguageCapabilities(
                            defaultSourceLanguage = result.defaultSourceLangKey.orEmpty(),
                            sourceLanguages = result.sourceLanguages.toQuabezoLanguages(),
                            targetLanguages = result.targetLanguages.toQuabezoLanguages(),
                            bidirectionalLanguages = result.selfLookLanguages.toQuabezoLanguages(),
                            unavailableMessage = result.toastText.orEmpty().ifBlank {
                                // The hint uses toastText and falls back to message only when
                                // toastText is blank.
                                result.message.orEmpty()
                            }
                        )
                    )
                }
            }
        )
    }

    /**
     * Uses the error's code unless it is null or blank.
     */
    private fun ResultError?.codeOr(default: String): String {
        return this?.code?.takeIf { it.isNotBlank() } ?: default
    }

    /**
     * Picks the first non-blank text in order: the error reason, then the throwable message, then
     * the given default.
     */
    private fun ResultError?.messageOr(
        throwable: Throwable?,
        default: String
    ): String {
        return this?.reason?.takeIf { it.isNotBlank() }
            ?: throwable?.message?.takeIf { it.isNotBlank() }
            ?: default
    }

    /**
     * Maps a nullable list to Quabezo languages and keeps the original order. A null list gives an
     * empty list.
     */
    private fun List<MinutesLanguageModel>?.toQuabezoLanguages(): List<QuabezoRealtimeLanguage> {
        return this.orEmpty().mapNotNull { model ->
            val langKey = model.langKey.orEmpty()
            // Entries with a blank or missing langKey are skipped, so every returned language has
            // a key.
            if (langKey.isBlank()) return@mapNotNull null
            // commerceEnabled is false only when commerceStatus equals 0. For example, a status of
            // 1 gives true and a status of 0 gives false.
            QuabezoRealtimeLanguage(
                key = langKey,
                commerceAvailable = model.commerceStatus != COMMERCE_UNAVAILABLE,
                name = model.langText.orEmpty(),
                nativeName = model.nativeLang.orEmpty(),
                tips = model.tips.orEmpty(),
                matchId = model.matchId.orEmpty()
            )
        }
    }

    private companion object {
        const val COMMERCE_UNAVAILABLE = 0
        const val ERROR_INVALID_RESPONSE = "quabezo_realtime_invalid_language_response"
        const val ERROR_QUERY_LANGUAGE = "quabezo_realtime_query_language_failed"
    }
}
