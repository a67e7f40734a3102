/*
 * Adapts the DeviceNoteIService RPC calls to the QuabezoRealtimeMarkGateway interface, turning each
 * asynchronous RpcRequestHandler result into a call on the caller's QNCallback. Create and query
 * convert NoteDTO records into RealtimeMinutesMark values through one shared mapping that fills
 * defaults for missing fields, while update and delete report only success. Every failure path
 * builds a QNError the same way: the server code and reason when non-blank, otherwise the
 * throwable message, otherwise a per-operation constant code and fixed text. The only state is the
 * injected service, so calls are independent and need no ordering.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.client.DeviceNoteIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.NoteDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteResultModel
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import com.obtaren.qwnote.rpc.LiteRPC

/**
 * The service defaults to the one obtained from the LiteRPC singleton, and a different
 * DeviceNoteIService can be passed in instead.
 */
class RpcQuabezoRealtimeMarkGateway(
    private val service: DeviceNoteIService = LiteRPC.getInstance().getService(DeviceNoteIService::class.java),
) : QuabezoRealtimeMarkGateway {

    override fun createNote(
        request: CreateNoteRequestModel,
        callback: QNCallback<RealtimeMinutesMark>,
    ) {
        service.createNote(
            request,
            object : RpcRequestHandler<CreateNoteResultModel>() {
                override fun onLoadSuccess(result: CreateNoteResultModel?) {
                    val note = result?.note
                    // A null result, a null note, a null noteId and a blank noteId all land here,
                    // because orEmpty turns null into "" and isBlank is true for it; for example,
                    // a noteId of "  " is reported as an empty response and never reaches
                    // onSuccess.
                    if (note?.noteId.orEmpty().isBlank()) {
                        callback.onException(
                            QNError(
                                code = ERROR_EMPTY_RESPONSE,
                                reason = "createNote response has no note",
                            ),
                        )
                        return
                    }
                    // checkNotNull cannot fail here, since a null note already returned above. The
                    // request's relativeTime is used only when the returned note has none, and 0
                    // is used when both are null.
                    callback.onSuccess(checkNotNull(note).toRealtimeMark(request.relativeTime ?: 0L))
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    // Failure mapping example: code "" and reason "" with a throwable message
                    // "timeout" yields errorCode ERROR_CREATE_MARK and errorMessage "timeout";
                    // with no message either, the fixed text is used.
                    val error = ResultError(code, reason)
                    callback.onException(
                        QNError(
                            code = error.code.takeIf(String::isNotBlank) ?: ERROR_CREATE_MARK,
                            reason = error.reason.takeIf(String::isNotBlank)
                                ?: throwable?.message?.takeIf(String::isNotBlank)
                                ?: "create A1 mark failed",
                        ),
                    )
                }
            },
        )
    }

    override fun deleteNote(
        request: DeleteNoteRequestModel,
        callback: QNCallback<Unit>,
    ) {
        service.deleteNote(
            request,
            object : RpcRequestHandler<DeleteNoteResultModel>() {
                override fun onLoadSuccess(result: DeleteNoteResultModel?) {
                    // The response body is not read, so any success, even with a null result, is
                    // reported as Unit.
                    callback.onSuccess(Unit)
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    // Same fallback chain as createNote, with ERROR_DELETE_NOTE as the default
                    // code.
                    val error = ResultError(code, reason)
                    callback.onException(
                        QNError(
                            code = error.code.takeIf(String::isNotBlank) ?: ERROR_DELETE_NOTE,
                            reason = error.reason.takeIf(String::isNotBlank)
                                ?: throwable?.message?.takeIf(String::isNotBlank)
                                ?: "delete A1 note failed",
                        ),
                    )
                }
            },
        )
    }

    override fun queryNotes(
        request: QueryNoteListRequestModel,
        callback: QNCallback<List<RealtimeMinutesMark>>,
    ) {
        service.queryNoteList(
            request,
            object : RpcRequestHandler<QueryNoteListResultModel>() {
                override fun onLoadSuccess(result: QueryNoteListResultModel?) {
                    // A null list becomes empty, and null entries or entries with a null or blank
                    // noteId are dropped; for example, [n1, null, a note with id ""] yields one
                    // mark. No request value exists here, so 0 is the relativeTime fallback.
                    val notes = result?.noteList
                        .orEmpty()
                        .mapNotNull { note ->
                            note?.takeIf { !it.noteId.isNullOrBlank() }?.toRealtimeMark(relativeTime = 0L)
                        }
                    callback.onSuccess(notes)
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    // Same fallback chain as createNote, with ERROR_QUERY_NOTES as the default
                    // code.
                    val error = ResultError(code, reason)
                    callback.onException(
                        QNError(
                            code = error.code.takeIf(String::isNotBlank) ?: ERROR_QUERY_NOTES,
                            reason = error.reason.takeIf(String::isNotBlank)
                                ?: throwable?.message?.takeIf(String::isNotBlank)
                                ?: "query A1 notes failed",
                        ),
                    )
                }
            },
        )
    }

    override fun updateNote(
        request: UpdateNoteRequestModel,
        callback: QNCallback<Unit>,
    ) {
        service.updateNote(
            request,
            object : RpcRequestHandler<UpdateNoteResultModel>() {
                override fun onLoadSuccess(result: UpdateNoteResultModel?) {
                    // As with delete, success is reported without inspecting the result.
                    callback.onSuccess(Unit)
                }

                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    // Same fallback chain as createNote, with ERROR_UPDATE_NOTE as the default
                    // code.
                    val error = ResultError(code, reason)
                    callback.onException(
                        QNError(
                            code = error.code.takeIf(String::isNotBlank) ?: ERROR_UPDATE_NOTE,
                            reason = error.reason.takeIf(String::isNotBlank)
                                ?: throwable?.message?.takeIf(String::isNotBlank)
                                ?: "update A1 note failed",
                        ),
                    )
                }
            },
        )
    }

    /**
     * The note's own relativeTime takes precedence over the argument. Other missing fields get
     * defaults: noteId and content become "", state becomes NOTE_STATE_PENDING, and noteType
     * becomes 0.
     */
    private fun NoteDTO.toRealtimeMark(relativeTime: Long) = RealtimeMinutesMark(
        noteId = noteId.orEmpty(),
        relativeTimeMs = this.relativeTime ?: relativeTime,
        content = content.orEmpty(),
        state = state ?: NOTE_STATE_PENDING,
        noteType = noteType ?: 0,
    )

    /**
     * These error codes are used only when the server returns a blank code, so callers may see
     * either these strings or server-supplied codes.
     */
    private companion object {
        const val NOTE_STATE_PENDING = 0
        const val ERROR_CREATE_MARK = "quabezo_realtime_mark_failed"
        const val ERROR_QUERY_NOTES = "quabezo_realtime_notes_failed"
        const val ERROR_UPDATE_NOTE = "quabezo_realtime_update_note_failed"
        const val ERROR_DELETE_NOTE = "quabezo_realtime_delete_note_failed"
        const val ERROR_EMPTY_RESPONSE = "quabezo_realtime_mark_empty_response"
    }
}
