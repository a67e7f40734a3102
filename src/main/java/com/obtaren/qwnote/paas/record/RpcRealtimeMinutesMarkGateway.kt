/*
 * Creates a time mark for a realtime minutes task by sending a createNote RPC with a fixed note
 * type and the relative time. The asynchronous response becomes either a RealtimeMinutesMark or a
 * failure, with fallbacks for blank error codes and reasons.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.paas.record.idl.MinutesNoteI
import com.obtaren.qwnote.paas.record.idl.MoziCreateNoteReqModel
import com.obtaren.qwnote.paas.record.idl.MoziCreateNoteRspModel
import com.obtaren.qwnote.rpc.LiteRPC

class RpcRealtimeMinutesMarkGateway(
    private val service: MinutesNoteI = LiteRPC.getInstance().getService(MinutesNoteI::class.java),
) : RealtimeMinutesMarkGateway {

    override fun createMark(taskUuid: String, relativeTimeMs: Long, callback: RealtimeMinutesMarkCallback) {
        val request = MoziCreateNoteReqModel().apply {
            this.taskUuid = taskUuid
            type = MARK_NOTE_TYPE
            this.relativeTimeMs = relativeTimeMs
        }

        service.createNote(request, object : RpcRequestHandler<MoziCreateNoteRspModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                val error = ResultError(code, reason)
                // A null or blank code falls back to ERROR_CREATE_MARK; the message prefers the
                // reason, then the throwable's message, then fixed text.
                val normalizedCode = error.code?.takeIf { it.isNotBlank() } ?: ERROR_CREATE_MARK
                callback.onFailure(
                    normalizedCode,
                    error.reason?.takeIf { it.isNotBlank() }
                        ?: throwable?.message?.takeIf { it.isNotBlank() }
                        ?: "create mark failed",
                )
            }

            override fun onLoadSuccess(result: MoziCreateNoteRspModel?) {
                // A missing result, note or ID yields 0, so any non-positive ID is reported as an
                // empty response.
                val noteId = result?.note?.noteId ?: 0L
                if (noteId <= 0L) {
                    callback.onFailure(ERROR_EMPTY_RESPONSE, "createNote response has no note")
                    return
                }
                callback.onSuccess(
                    RealtimeMinutesMark(
                        noteId = noteId.toString(),
                        relativeTimeMs = result?.note?.relativeTimeMs ?: relativeTimeMs,
                    )
                )
            }
        })
    }

    private companion object {
        const val ERROR_CREATE_MARK = "realtime_mark_failed"
        const val ERROR_EMPTY_RESPONSE = "realtime_mark_empty_response"
        const val MARK_NOTE_TYPE = 0
    }
}
