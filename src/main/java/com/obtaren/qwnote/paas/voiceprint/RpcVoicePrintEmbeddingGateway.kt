/*
 * Connects the voice-print gateway to two RPC services. Self voice prints and labels go to
 * `moziApp`. Per-task speaker embeddings go to `portalMinutes`. Each method builds a request model
 * and passes a `ResultHandler` wrapping the caller's callback. The handler's lambda turns the raw
 * result into the domain value. If that lambda yields null, the caller gets an invalid-response
 * error instead of success. No mutable state is shared, so calls are independent and may come in
 * any order.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.idl.PortalMinutesI
import com.obtaren.qwnote.paas.voiceprint.idl.ConfirmSpeakerEmbeddingsRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.ConfirmSpeakerRecognitionRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.ConfirmVoicePrintEmbeddingRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.ConfirmVoicePrintLabelRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.MoziVoicePrintAppI
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbeddings
import com.obtaren.qwnote.paas.voiceprint.idl.QuerySpeakerEmbeddingsRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.QueryVoicePrintEmbeddingRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.QueryVoicePrintLabelsRequestModel
import com.obtaren.qwnote.paas.voiceprint.idl.SelfVoicePrintEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.SpeakerEmbeddingsResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelsResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.SelfVoicePrintResultModel
import com.obtaren.qwnote.paas.voiceprint.idl.toEmbedding
import com.obtaren.qwnote.rpc.LiteRPC
import app.account.util.ErrorReporter

class RpcVoicePrintEmbeddingGateway(
    mozi: MoziVoicePrintAppI,
    portal: PortalMinutesI,
) : VoicePrintEmbeddingGateway {

    private val moziApp: MoziVoicePrintAppI = mozi
    private val portalMinutes: PortalMinutesI = portal

    /**
     * The no-argument form looks up both services from the `LiteRPC` singleton once, at
     * construction. The primary constructor lets callers supply their own implementations.
     */
    constructor() : this(
        mozi = LiteRPC.getInstance().getService(MoziVoicePrintAppI::class.java),
        portal = LiteRPC.getInstance().getService(PortalMinutesI::class.java),
    )

    override fun querySelfVoicePrint(
        voicePrintId: String,
        callback: QNCallback<List<SelfVoicePrintEmbedding>>,
    ) {
        moziApp.queryEmbeddingResults(
            QueryVoicePrintEmbeddingRequestModel(requestId = voicePrintId),
            ResultHandler(callback) { result: SelfVoicePrintResultModel ->
                val dtos = result.itemList ?: return@ResultHandler null
                // The labelled return leaves the whole mapper, not just this element. So one
                // unconvertible item discards the entire list: for three items where the second's
                // `toEmbedding()` is null, the callback gets an error and no partial list.
                dtos.map { dto -> dto.toEmbedding() ?: return@ResultHandler null }
            }
        )
    }

    override fun confirmSelfVoicePrint(
        voicePrintId: String,
        callback: QNCallback<Boolean>,
    ) {
        // Only a null result counts as invalid. A server `false` reaches `onSuccess(false)`
        // unchanged, so callers must check the value.
        moziApp.confirmEmbeddingReceived(
            ConfirmVoicePrintEmbeddingRequestModel(voicePrintId),
            ResultHandler(callback) { confirmed: Boolean -> confirmed }
        )
    }

    override fun queryLabels(callback: QNCallback<List<VoicePrintLabelEmbedding>>) {
        moziApp.queryLabelEmbeddings(
            QueryVoicePrintLabelsRequestModel(),
            ResultHandler(callback) { result: VoicePrintLabelsResultModel ->
                val dtos = result.itemList ?: return@ResultHandler null
                // Same all-or-nothing conversion as the self voice-print query.
                dtos.map { dto -> dto.toEmbedding() ?: return@ResultHandler null }
            }
        )
    }

    override fun confirmLabel(
        labelKey: String,
        requestId: String,
        callback: QNCallback<Boolean>,
    ) {
        moziApp.confirmLabelEmbeddingReceived(
            ConfirmVoicePrintLabelRequestModel(labelKey, requestId),
            ResultHandler(callback) { confirmed: Boolean -> confirmed }
        )
    }

    override fun querySpeakers(
        taskUuid: String,
        callback: QNCallback<PortalSpeakerEmbeddings>,
    ) {
        portalMinutes.querySpeakerEmbeddings(
            QuerySpeakerEmbeddingsRequestModel(uuid = taskUuid),
            ResultHandler(callback) { result: SpeakerEmbeddingsResultModel ->
                val recognitionBatchId = result.recognitionBatchId ?: return@ResultHandler null
                // The batch id, recognition flag and speaker list are all required. A null in any
                // of them fails the whole response.
                val voicePrintRecognized = result.voicePrintRecognized ?: return@ResultHandler null
                val speakerList = result.speakerList ?: return@ResultHandler null
                // Every speaker field except the vector is required. A null vector becomes an
                // empty list. A null element inside a vector fails everything: `[0.1, null]` makes
                // the mapper return null.
                PortalSpeakerEmbeddings(
                    recognitionBatchId = recognitionBatchId,
                    voicePrintRecognized = voicePrintRecognized,
                    speakerList = speakerList.map { speaker ->
                        PortalSpeakerEmbedding(
                            speaker = speaker.speaker ?: return@ResultHandler null,
                            version = speaker.version ?: return@ResultHandler null,
                            dimension = speaker.dimension ?: return@ResultHandler null,
                            vector = (speaker.vector ?: emptyList()).map { value ->
                                value ?: return@ResultHandler null
                            },
                            expiresAtMs = speaker.expiresAtMs ?: return@ResultHandler null,
                        )
                    },
                )
            }
        )
    }

    override fun confirmSpeakers(
        taskUuid: String,
        batchId: String,
        speakers: List<String>,
        callback: QNCallback<Boolean>,
    ) {
        // The check runs before any RPC is made. Both `emptyList()` and `listOf("a", "  ")` are
        // rejected. This error goes straight to `callback.onException` rather than through
        // `ErrorReporter`.
        if (speakers.isEmpty() || speakers.any { it.isBlank() }) {
            callback.onException(
                QNError(
                    "ILLEGAL_PARAMETER",
                    "speakerList must contain nonblank speakers",
                )
            )
            // Returning here stops the confirmation request from being sent after the callback has
            // already received the error.
            return
        }
        portalMinutes.confirmSpeakerEmbeddingReceived(
            ConfirmSpeakerEmbeddingsRequestModel(
                uuid = taskUuid,
                recognitionBatchId = batchId,
                speakerList = speakers,
            ),
            ResultHandler(callback) { confirmed: Boolean -> confirmed }
        )
    }

    override fun confirmRecognition(
        taskUuid: String,
        batchId: String,
        callback: QNCallback<Boolean>,
    ) {
        // Unlike `confirmSpeakers`, no arguments are checked locally. Blank ids are sent to the
        // service as they are.
        portalMinutes.confirmSpeakerRecognition(
            ConfirmSpeakerRecognitionRequestModel(uuid = taskUuid, recognitionBatchId = batchId),
            ResultHandler(callback) { confirmed: Boolean -> confirmed }
        )
    }

    // Maps the RPC result for the callback; a missing or unmappable result is reported as an invalid response.
    private class ResultHandler<R, T>(
        private val callback: QNCallback<T>,
        private val mapper: (R) -> T?,
    ) : RpcRequestHandler<R>() {
        /**
         * A null result never reaches the mapper, so mappers can treat their input as non-null.
         * Both a null result and a null mapping go down the same invalid-response path.
         */
        override fun onLoadSuccess(result: R?) {
            val mapped = if (result != null) mapper(result) else null
            if (mapped == null) {
                // The error code is fixed for all methods of this class and both message arguments
                // are empty. The callback is handed over so the reporter can deliver the failure.
                ErrorReporter.reportError(
                    "voiceprint_response_invalid",
                    "",
                    "",
                    callback,
                )
                // Without this return, `onSuccess` would run with a null value after the error had
                // been reported.
                return
            }
            callback.onSuccess(mapped)
        }

        /**
         * Transport or server failures skip the mapper entirely. Their code is forwarded as is,
         * with `reason` used for both message arguments.
         */
        override fun onException(code: String, reason: String, exception: Throwable?) {
            ErrorReporter.reportError(
                code,
                reason,
                reason,
                callback,
            )
        }
    }
}
