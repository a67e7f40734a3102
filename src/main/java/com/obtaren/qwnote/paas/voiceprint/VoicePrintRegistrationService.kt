/*
 * Runs one voice print registration at a time. The caller's upload function delivers a media id,
 * the service sends it in an upload RPC, and then it polls a status RPC through the scheduler
 * until processing completes, fails or uses up its poll budget. Every asynchronous callback
 * captures the request id it started under and checks it against the shared generation counter and
 * callback. This way cancel, or a newer registration, silently drops stale replies. At most one
 * success or error reaches the registered callback, which is taken and cleared under the object
 * lock.
 */
package com.obtaren.qwnote.paas.voiceprint

import app.account.util.ErrorReporter
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.paas.voiceprint.idl.MoziGetVoicePrintInfoRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziGetVoicePrintInfoResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziUploadVoicePrintRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziUploadVoicePrintResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziVoicePrintAppI
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import java.util.UUID

/**
 * Keeps its mutable registration state under its own monitor, while RPC and scheduler calls are
 * made outside that lock.
 */
internal class VoicePrintRegistrationService(
    private val rpcService: MoziVoicePrintAppI,
    private val pollScheduler: VoicePrintPollScheduler
) {
    /**
     * Generation counter raised by every register and cancel, and a reply whose captured id
     * differs from it is ignored. Example: register takes id 5 and cancel moves it to 6, so a late
     * upload reply carrying 5 is dropped.
     */
    private var currentId = 0
    /**
     * Non-null exactly while a registration is in flight, and it serves as both the busy flag and
     * the single-delivery token.
     */
    private var callback: QNCallback<VoicePrintRecordingResult>? = null
    /**
     * Counts the status queries sent in the current registration and is reset to zero whenever a
     * registration starts or ends.
     */
    private var pollCount = 0

    /**
     * Stays true through both the upload phase and the polling phase, until success, failure or
     * cancel clears the callback.
     */
    val isUploading: Boolean
        @Synchronized get() = callback != null

    /**
     * Drops the pending callback without notifying it, and raising the id makes any reply still in
     * flight fail its active check.
     */
    fun cancel() {
        synchronized(this) {
            currentId += 1
            callback = null
            pollCount = 0
        }
        // Stops the scheduled poll outside the lock; a query that still runs carries a stale id
        // and returns early.
        pollScheduler.cancel()
    }

    /**
     * Starts a registration unless one is already running. uploadMedia is expected to answer once,
     * with either a media id or a failure, and every later step acts only while requestId is still
     * active.
     */
    fun register(
        durationMs: Long,
        platform: String,
        callback: QNCallback<VoicePrintRecordingResult>,
        uploadMedia: (LiteRpcFileUploadCallback) -> Unit
    ) {
        // Claims the slot atomically: the busy check and the installation of the callback and new
        // id happen under one lock, so two concurrent callers cannot both start.
        val requestId = synchronized(this) {
            if (this.callback != null) {
                null
            } else {
                currentId += 1
                this.callback = callback
                pollCount = 0
                currentId
            }
        } ?: run {
            // The rejected caller gets a busy error, while the running registration keeps its
            // callback and id.
            ErrorReporter.reportError(ERROR_BUSY, MESSAGE_BUSY, MESSAGE_BUSY, callback)
            return
        }
        uploadMedia(object : LiteRpcFileUploadCallback {
            override fun onSuccess(mediaId: String) {
                if (!isActive(requestId)) {
                    return
                }
                // A blank media id is reported as a failure, and no upload RPC is sent.
                if (mediaId.isBlank()) {
                    fail(requestId, ERROR_MEDIA_ID_EMPTY, MESSAGE_MEDIA_ID_EMPTY)
                    return
                }
                if (!isActive(requestId)) {
                    return
                }
                val request = MoziUploadVoicePrintRequestModel().apply {
                    // Each RPC gets a fresh random request id, which is separate from the integer
                    // generation id used for staleness checks.
                    this.requestId = UUID.randomUUID().toString()
                    this.mediaId = mediaId
                    audioDuration = durationMs
                    audioMediaType = AUDIO_MEDIA_TYPE_WAV
                    this.platform = platform
                }
                rpcService.uploadVoicePrint(request, object : RpcRequestHandler<MoziUploadVoicePrintResultModel>() {
                    override fun onLoadSuccess(result: MoziUploadVoicePrintResultModel?) {
                        if (!isActive(requestId)) {
                            return
                        }
                        // All three fields must be usable: a non-blank id, an interval of zero or
                        // more milliseconds, and a positive poll limit. A null result or any
                        // missing or out-of-range value gives null and an invalid-response
                        // failure.
                        val processingConfig = result?.let {
                            val voicePrintId = it.voicePrintId?.takeIf { value -> value.isNotBlank() }
                            val intervalMs = it.interval?.takeIf { value -> value >= 0 }
                            val maxCount = it.maxCount?.takeIf { value -> value > 0 }
                            if (voicePrintId != null && intervalMs != null && maxCount != null) {
                                ProcessingConfig(
                                    voicePrintId = voicePrintId,
                                    intervalMs = intervalMs,
                                    maxCount = maxCount
                                )
                            } else {
                                null
                            }
                        }
                        if (processingConfig == null) {
                            fail(requestId, ERROR_INVALID_RESPONSE, MESSAGE_INVALID_RESPONSE)
                            return
                        }
                        if (!isActive(requestId)) {
                            return
                        }
                        val timedOut = synchronized(this@VoicePrintRegistrationService) {
                            pollCount >= processingConfig.maxCount
                        }
                        if (timedOut) {
                            fail(requestId, ERROR_POLL_EXHAUSTED, MESSAGE_POLL_EXHAUSTED)
                            return
                        }
                        // The first status query runs after one interval, and each query schedules
                        // the next, so only one poll step is pending at a time.
                        pollScheduler.schedule(
                            delayMs = processingConfig.intervalMs
                        ) { queryVoicePrintInfo(requestId, processingConfig) }
                    }

                    // A blank or missing code falls back to ERROR_RPC. The message prefers the
                    // reason, then the throwable's message, then a fixed text, and fail ignores it
                    // if the request is no longer current.
                    override fun onException(code: String, reason: String, throwable: Throwable?) {
                        val resultError = ResultError(code, reason)
                        val errorCode =
                            resultError.code?.takeIf { it.isNotBlank() }
                                ?: ERROR_RPC
                        val errorMessage = resultError.reason
                            ?.takeIf { it.isNotBlank() }
                            ?: throwable?.message.orEmpty().ifBlank { MESSAGE_RPC_FAILED }
                        fail(requestId, errorCode, errorMessage)
                    }
                })
            }

            // Upload failures pass their code and message through unchanged.
            override fun onFailure(code: String, message: String) {
                fail(requestId, code, message)
            }
        })
    }

    /**
     * Reports an error only for the current request that still holds a callback. Taking and
     * clearing the callback under the lock means a racing completion or a second failure cannot
     * report again, and stale or finished ids return with no effect.
     */
    fun fail(requestId: Int, code: String, message: String) {
        val activeCallback = synchronized(this) {
            if (requestId != currentId) {
                null
            } else {
                callback?.also {
                    callback = null
                    pollCount = 0
                }
            }
        } ?: return
        // The poll cancel, the log and the report all run after the lock is released.
        pollScheduler.cancel()
        QNTrace.w("Quabezo", "VoicePrintRegistration", "registration failed code=$code")
        ErrorReporter.reportError(code, message, message, activeCallback)
    }

    @Synchronized
    fun isActive(requestId: Int): Boolean {
        return requestId == currentId && callback != null
    }

    /**
     * One poll step, which counts itself before sending, so the limit check after a pending reply
     * compares queries sent with maxCount. Example: with maxCount 3 and an interval of 1000 ms,
     * three queries run about a second apart, and a third pending reply sees 3 >= 3 and fails with
     * the timeout error.
     */
    private fun queryVoicePrintInfo(requestId: Int, config: ProcessingConfig) {
        if (!isActive(requestId)) {
            return
        }
        synchronized(this) {
            pollCount++
        }
        val request = MoziGetVoicePrintInfoRequestModel().apply {
            this.requestId = UUID.randomUUID().toString()
            voicePrintId = config.voicePrintId
        }
        rpcService.getVoicePrintInfo(request, object : RpcRequestHandler<MoziGetVoicePrintInfoResultModel>() {
            override fun onLoadSuccess(result: MoziGetVoicePrintInfoResultModel?) {
                if (!isActive(requestId)) {
                    return
                }
                // A null result, or any status other than 2 or 3, is treated as still processing.
                when (result?.status) {
                    STATUS_COMPLETED -> {
                        // Uses the same take-and-clear as fail, so a completion and a concurrent
                        // failure or cancel deliver at most one outcome.
                        val completedCallback = synchronized(this@VoicePrintRegistrationService) {
                            if (requestId != currentId) {
                                null
                            } else {
                                callback?.also {
                                    callback = null
                                    pollCount = 0
                                }
                            }
                        } ?: return
                        pollScheduler.cancel()
                        QNTrace.i("Quabezo", "VoicePrintRegistration", "registration completed")
                        // The success carries the id, interval and limit from the upload response,
                        // not from the status reply.
                        completedCallback.onSuccess(
                            VoicePrintRecordingResult(
                                voicePrintId = config.voicePrintId,
                                interval = config.intervalMs,
                                maxCount = config.maxCount
                            )
                        )
                    }

                    STATUS_FAILED -> {
                        // The server's code and message are used when non-blank, and otherwise the
                        // fixed processing-failed texts are used.
                        val code = result.code?.takeIf { it.isNotBlank() } ?: ERROR_PROCESSING_FAILED
                        val message = result.message?.takeIf { it.isNotBlank() } ?: MESSAGE_PROCESSING_FAILED
                        fail(requestId, code, message)
                    }

                    else -> {
                        if (!isActive(requestId)) {
                            return
                        }
                        val timedOut = synchronized(this@VoicePrintRegistrationService) {
                            pollCount >= config.maxCount
                        }
                        if (timedOut) {
                            fail(requestId, ERROR_POLL_EXHAUSTED, MESSAGE_POLL_EXHAUSTED)
                            return
                        }
                        pollScheduler.schedule(
                            delayMs = config.intervalMs
                        ) { queryVoicePrintInfo(requestId, config) }
                    }
                }
            }

            // A failed status query does not end the registration. It counts against maxCount and
            // is retried after the same interval until the limit is reached.
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                if (!isActive(requestId)) {
                    return
                }
                if (!isActive(requestId)) {
                    return
                }
                val timedOut = synchronized(this@VoicePrintRegistrationService) {
                    pollCount >= config.maxCount
                }
                if (timedOut) {
                    fail(requestId, ERROR_POLL_EXHAUSTED, MESSAGE_POLL_EXHAUSTED)
                    return
                }
                pollScheduler.schedule(
                    delayMs = config.intervalMs
                ) { queryVoicePrintInfo(requestId, config) }
            }
        })
    }

    /**
     * Holds the checked upload-response values that every poll step of one registration shares.
     */
    private data class ProcessingConfig(
        val voicePrintId: String,
        val intervalMs: Int,
        val maxCount: Int
    )

    /**
     * Only statuses 2 and 3 are handled specially, and the error codes and messages reach the
     * callback through ErrorReporter.
     */
    private companion object {
        const val ERROR_BUSY = "voiceprint_registration_busy"
        const val ERROR_INVALID_RESPONSE = "voiceprint_invalid_response"
        const val ERROR_MEDIA_ID_EMPTY = "voiceprint_media_id_empty"
        const val ERROR_POLL_EXHAUSTED = "voiceprint_poll_exhausted"
        const val ERROR_PROCESSING_FAILED = "voiceprint_processing_failed"
        const val ERROR_RPC = "voiceprint_rpc_failed"
        const val AUDIO_MEDIA_TYPE_WAV = 1
        const val MESSAGE_BUSY = "voiceprint registration is busy"
        const val MESSAGE_INVALID_RESPONSE = "voiceprint upload response is invalid"
        const val MESSAGE_MEDIA_ID_EMPTY = "voiceprint mediaId is empty"
        const val MESSAGE_POLL_EXHAUSTED = "voiceprint processing timed out"
        const val MESSAGE_PROCESSING_FAILED = "voiceprint processing failed"
        const val MESSAGE_RPC_FAILED = "voiceprint RPC failed"
        const val STATUS_COMPLETED = 2
        const val STATUS_FAILED = 3
    }
}
