/*
 * The notes of a realtime minutes session recorded on a device, shared by the device-bound and the
 * 4G-bound session: marks, text and image notes are created over the session's mark gateway on the
 * device's recording fid, text notes are edited there, and every note the session hears of is
 * cached by noteId for the notes list and the note listeners.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.RealtimeMinutesMark
import com.obtaren.qwnote.paas.record.RealtimeMinutesMarkCallback
import com.obtaren.qwnote.paas.record.RealtimeMinutesSettingCallback
import com.obtaren.qwnote.paas.record.RealtimeMinutesState
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.CreateNoteRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.models.UpdateNoteRequestModel
import com.obtaren.qwnote.rpc.RpcHelper

internal abstract class RealtimeMinutesSessionNotes : RealtimeMinutesSessionListeners() {
    internal abstract val quabezoSession: QuabezoSession
    internal abstract val markGateway: QuabezoRealtimeMarkGateway

    /** The device recording's fid that notes are made on; 0 or below while none is known. */
    internal abstract fun noteFid(): Long

    /**
     * Keyed by noteId in insertion order; every access locks on the map itself, and the notes
     * getter returns a copied list so callers never see later edits.
     */
    internal val notesById: LinkedHashMap<String, RealtimeMinutesMark> = linkedMapOf()
    override val notes: List<RealtimeMinutesMark>
        get() = synchronized(notesById) { notesById.values.toList() }

    /**
     * A mark is a note of MARK_NOTE_TYPE with no content, stamped with the current elapsed time;
     * on a failed precondition buildCreateNoteRequest has already reported it and returns null.
     */
    override fun addMark(callback: RealtimeMinutesMarkCallback) {
        val now = System.currentTimeMillis()
        val request = buildCreateNoteRequest(MARK_NOTE_TYPE, TEXT_CONTENT_TYPE, null, currentElapsedDurationMs(now), now, callback) ?: return
        markGateway.createNote(request, MergingCallback(this, callback))
    }

    override fun addImageNote(
        mediaId: String,
        callback: RealtimeMinutesMarkCallback,
    ) {
        // The mediaId is trimmed and the trimmed value is what gets sent.
        val media = mediaId.trim()
        if (media.isEmpty()) {
            callback.onFailure(ERROR_NOTE_CONTENT_EMPTY, "image note mediaId is empty")
            return
        }
        val now = System.currentTimeMillis()
        val request = buildCreateNoteRequest(IMAGE_NOTE_TYPE, IMAGE_CONTENT_TYPE, media, currentElapsedDurationMs(now), now, callback) ?: return
        markGateway.createNote(request, MergingCallback(this, callback))
    }

    override fun addTextNote(
        content: String,
        callback: RealtimeMinutesMarkCallback,
    ) {
        // Content is trimmed before the empty check, so whitespace-only text fails with
        // ERROR_NOTE_CONTENT_EMPTY.
        val trimmed = content.trim()
        if (trimmed.isEmpty()) {
            callback.onFailure(ERROR_NOTE_CONTENT_EMPTY, "text note content is empty")
            return
        }
        val now = System.currentTimeMillis()
        val request = buildCreateNoteRequest(TEXT_NOTE_TYPE, TEXT_CONTENT_TYPE, trimmed, currentElapsedDurationMs(now), now, callback) ?: return
        markGateway.createNote(request, MergingCallback(this, callback))
    }

    override fun updateTextNote(
        noteId: String,
        content: String,
        callback: RealtimeMinutesSettingCallback,
    ) {
        val targetNoteId = noteId.trim()
        val trimmed = content.trim()
        if (targetNoteId.isEmpty() || trimmed.isEmpty()) {
            callback.onFailure(QNError(ERROR_NOTE_CONTENT_EMPTY, "noteId or text note content is empty"))
            return
        }
        // Only notes already in the local cache can be edited, so an update before the cache is
        // filled fails with ERROR_NOTE_NOT_FOUND.
        val existing = synchronized(notesById) { notesById[targetNoteId] }
        // Text notes are editable, and marks are editable once they have non-blank content; an
        // empty mark is rejected.
        val editable = existing != null &&
            (existing.noteType == TEXT_NOTE_TYPE || (existing.noteType == MARK_NOTE_TYPE && existing.content.isNotBlank()))
        if (existing == null || !editable) {
            callback.onFailure(QNError(ERROR_NOTE_NOT_FOUND, "text note does not exist"))
            return
        }
        val request = UpdateNoteRequestModel().apply {
            accountId = this@RealtimeMinutesSessionNotes.request.accountId
            accountType = this@RealtimeMinutesSessionNotes.request.accountType
            this.noteId = targetNoteId
            // The cached note type is sent back unchanged, so editing a mark keeps it a mark.
            noteType = existing.noteType
            contentType = TEXT_CONTENT_TYPE
            this.content = trimmed
            requestId = RpcHelper.buildRequestId()
        }
        markGateway.updateNote(request, object : QNCallback<Unit> {
            override fun onSuccess(value: Unit) {
                synchronized(notesById) {
                    // The cache changes only after the server succeeds; copy keeps every field
                    // except content.
                    notesById[targetNoteId] = existing.copy(content = trimmed)
                }
                notifyNotesChanged()
                callback.onSuccess()
            }

            override fun onException(error: QNError) = callback.onFailure(error)
        })
    }

    /**
     * Checks, in order, a RUNNING session, a record fid and a positive numeric device id; each
     * failure is reported through the callback and null is returned so the caller stops.
     */
    private fun buildCreateNoteRequest(
        noteType: Int,
        contentType: Int,
        content: String?,
        relativeTime: Long,
        noteTime: Long,
        callback: RealtimeMinutesMarkCallback,
    ): CreateNoteRequestModel? {
        if (state != RealtimeMinutesState.RUNNING) {
            callback.onFailure(ERROR_MARK_UNAVAILABLE, "note requires a running session")
            return null
        }
        val noteFid = noteFid()
        if (noteFid <= 0L) {
            callback.onFailure(ERROR_MARK_FID_UNAVAILABLE, "recording fid is not ready")
            return null
        }
        val deviceIdValue = quabezoSession.deviceId.toLongOrNull()
        if (deviceIdValue == null || deviceIdValue <= 0L) {
            callback.onFailure(ERROR_MARK_DEVICE_UNAVAILABLE, "deviceId is invalid")
            return null
        }

        return CreateNoteRequestModel().apply {
            accountId = request.accountId
            accountType = request.accountType
            fid = noteFid
            deviceId = deviceIdValue
            this.noteTime = noteTime
            this.noteType = noteType
            this.contentType = contentType
            this.content = content
            this.relativeTime = relativeTime
            requestId = RpcHelper.buildRequestId()
        }
    }

    /**
     * A push with blank content keeps the cached content: cached "abc" plus a pushed note with ""
     * stores the pushed note with content "abc".
     */
    internal fun cacheNoteInternal(note: RealtimeMinutesMark): RealtimeMinutesMark = synchronized(notesById) {
        val existing = notesById[note.noteId]
        val merged = if (note.content.isBlank() && existing?.content?.isNotBlank() == true) {
            note.copy(content = existing.content)
        } else {
            note
        }
        notesById[note.noteId] = merged
        merged
    }.also {
        val snapshot = notes
        noteListeners.forEach { listener -> listener.onNoteListChanged(this, snapshot) }
    }

    /**
     * Pushes after the session has ended are ignored; listeners get the list event first, then the
     * single-note event with the merged note.
     */
    internal fun handleNotePush(note: RealtimeMinutesMark) {
        if (state == RealtimeMinutesState.ENDED) return
        val merged = cacheNoteInternal(note)
        noteListeners.forEach { listener -> listener.onNoteChanged(this, merged) }
    }

    internal fun notifyNotesChanged() {
        val snapshot = notes
        noteListeners.forEach { listener -> listener.onNoteListChanged(this, snapshot) }
    }

    internal companion object {
        /**
         * Note type codes sent to the note service: 0 mark, 1 image, 2 text; the content types are
         * 0 text and 1 image.
         */
        internal const val MARK_NOTE_TYPE = 0
        internal const val TEXT_NOTE_TYPE = 2
        internal const val IMAGE_NOTE_TYPE = 1
        internal const val TEXT_CONTENT_TYPE = 0
        internal const val IMAGE_CONTENT_TYPE = 1
        internal const val ERROR_MARK_DEVICE_UNAVAILABLE = "quabezo_realtime_mark_device_unavailable"
        internal const val ERROR_MARK_FID_UNAVAILABLE = "quabezo_realtime_mark_fid_unavailable"
        internal const val ERROR_MARK_UNAVAILABLE = "realtime_mark_unavailable"
        internal const val ERROR_NOTE_CONTENT_EMPTY = "quabezo_realtime_note_content_empty"
        internal const val ERROR_NOTE_NOT_FOUND = "quabezo_realtime_note_not_found"
    }
}
