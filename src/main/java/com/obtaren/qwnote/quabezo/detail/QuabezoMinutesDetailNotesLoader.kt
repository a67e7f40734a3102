/*
 * Fetches the notes attached to a minutes detail that carries hardware file info, and converts
 * them into detail notes. loadNotes validates the file identity, builds a note-list query from the
 * hardware file fields, and maps the RPC result or error into the callback. The service is
 * injected or, if absent, looked up on each call.
 */
package com.obtaren.qwnote.quabezo.detail

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.client.DeviceNoteIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.NoteDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListResultModel
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesDetailNote
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.RpcHelper

internal class QuabezoMinutesDetailNotesLoader(
    private val service: DeviceNoteIService? = null
) {
    fun supports(detail: MinutesDetail): Boolean =
        detail.portalTaskModel.hardwareFileInfoModel != null

    fun loadNotes(
        detail: MinutesDetail,
        callback: QNCallback<List<MinutesDetailNote>>
    ) {
        val hardwareFile = detail.portalTaskModel.hardwareFileInfoModel
        // The fid must parse as a Long greater than zero, so "0", "-5", "x" and null all fail here
        // before any request is sent.
        val fid = hardwareFile?.fid?.toLongOrNull()?.takeIf { it > 0L }
        if (hardwareFile == null || fid == null) {
            callback.onException(
                QNError(ERROR_INVALID_IDENTITY, "A1 detail has no valid fid")
            )
            return
        }
        val request = QueryNoteListRequestModel().apply {
            accountId = hardwareFile.accountId
            // A non-numeric account type is sent as null instead of failing the request.
            accountType = hardwareFile.accountType?.toIntOrNull()
            this.fid = fid
            fileId = hardwareFile.fileId
            requestId = RpcHelper.buildRequestId()
        }
        // Resolved per call, so an injected service always wins over the global lookup.
        val notesService = service
            ?: LiteRPC.getInstance().getService(DeviceNoteIService::class.java)
        notesService.queryNoteList(
            request,
            object : RpcRequestHandler<QueryNoteListResultModel>() {
                // A null result or null list yields an empty list. Null entries and notes without
                // a usable noteId are skipped.
                override fun onLoadSuccess(result: QueryNoteListResultModel?) {
                    callback.onSuccess(
                        result?.noteList
                            ?.mapNotNull { note -> note?.let(::toMinutesDetailNote) }
                            ?: emptyList()
                    )
                }

                override fun onException(
                    code: String,
                    reason: String,
                    throwable: Throwable?
                ) {
                    // Blank fields fall back step by step. For example, code "" with reason "" and
                    // a throwable message "timeout" gives ERROR_QUERY_NOTES with the message
                    // "timeout".
                    callback.onException(
                        QNError(
                            code.takeIf(String::isNotBlank) ?: ERROR_QUERY_NOTES,
                            reason.takeIf(String::isNotBlank)
                                ?: throwable?.message?.takeIf(String::isNotBlank)
                                ?: "query A1 notes failed"
                        )
                    )
                }
            }
        )
    }

    private companion object {
        /**
         * Only a blank or missing noteId drops the note. A non-numeric id such as "n1" becomes 0
         * while "42" becomes 42, and a negative relativeTime is clamped to 0.
         */
        private fun toMinutesDetailNote(note: NoteDTO): MinutesDetailNote? {
            val noteId = note.noteId?.takeIf(String::isNotBlank) ?: return null
            return MinutesDetailNote(
                noteId = noteId.toLongOrNull() ?: 0L,
                type = note.noteType ?: 0,
                content = note.content ?: "",
                relativeTimeMs = (note.relativeTime ?: 0L).coerceAtLeast(0L),
                state = note.state
            )
        }
        const val ERROR_INVALID_IDENTITY = "quabezo_detail_notes_invalid_identity"
        const val ERROR_QUERY_NOTES = "quabezo_detail_notes_failed"
    }
}
