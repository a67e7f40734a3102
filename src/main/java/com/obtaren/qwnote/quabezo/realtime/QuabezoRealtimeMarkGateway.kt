/*
 * Callback-based contract for listing, creating, updating and deleting marks on realtime minutes,
 * with one note request model per call. Only queries and creates return marks, while update and
 * delete report completion with Unit.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.DeleteNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.QueryNoteListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteRequestModel
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark

interface QuabezoRealtimeMarkGateway {
    fun queryNotes(request: QueryNoteListRequestModel, callback: QNCallback<List<RealtimeMinutesMark>>)
    fun createNote(request: CreateNoteRequestModel, callback: QNCallback<RealtimeMinutesMark>)
    /**
     * Completion carries no data, so callers who need the updated mark must query again.
     */
    fun updateNote(request: UpdateNoteRequestModel, callback: QNCallback<Unit>)
    fun deleteNote(request: DeleteNoteRequestModel, callback: QNCallback<Unit>)
}
