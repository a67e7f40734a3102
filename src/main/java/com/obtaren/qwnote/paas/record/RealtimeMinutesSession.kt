/*
 * Defines the contract for one realtime minutes recording session. Callers start it, stream audio
 * through writeAudio, pause or resume it, and end it with finish, cancel or fail. Listeners
 * receive state, transcript, note, title, incognito and voice broadcast changes. Optional features
 * have default bodies that call the supplied callback's onFailure at once with a companion error
 * code, so an implementation overrides only what it supports.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError

interface RealtimeMinutesSession {
    val sessionId: String
    val request: RealtimeMinutesRequest
    val state: RealtimeMinutesState
    val isPaused: Boolean
    val incognitoMode: Boolean get() = false
    /**
     * The default title is read from the request on every call, so it stays fixed unless an
     * implementation overrides this.
     */
    val title: String get() = request.title
    val taskId: Long
    val taskUuid: String
    val confId: String
    val result: RealtimeMinutesResult?
    val errorCode: String
    val errorMessage: String
    val audioFile: RealtimeMinutesAudioFile?
    val sentBytes: Long
    val bufferedBytes: Int
    val droppedBytes: Long
    /**
     * These default to empty lists, for sessions that keep no transcript or note history.
     */
    val transcripts: List<RealtimeTranscript> get() = emptyList()
    val notes: List<RealtimeMinutesMark> get() = emptyList()
    val endType: RealtimeMinutesEndType?
    fun currentElapsedDurationMs(timestampMs: Long = System.currentTimeMillis()): Long
    /**
     * When not overridden, this is derived from the request: no target languages gives mode OFF,
     * while targetLanguages of ["en"] gives REALTIME. Source and target languages are passed
     * through as given.
     */
    val translationConfig: RealtimeTranslationConfig get() = RealtimeTranslationConfig(
        mode = if (request.targetLanguages.isEmpty()) RealtimeTranslationMode.OFF else RealtimeTranslationMode.REALTIME,
        sourceLanguage = request.sourceLanguage,
        targetLanguages = request.targetLanguages,
    )

    /**
     * Null means no translation capabilities are reported; the support flags below likewise
     * default to false.
     */
    val translationCapabilities: RealtimeTranslationCapabilities? get() = null
    val supportsIncognitoMode: Boolean get() = false
    val supportsVoiceBroadcast: Boolean get() = false
    val incognitoTranscriptRetained: Boolean get() = false
    val voiceBroadcastEnabled: Boolean get() = false

    fun start()
    fun writeAudio(data: ByteArray, length: Int, format: RealtimeAudioFormat)
    fun pause()
    fun resume()
    fun finish()
    fun cancel()
    fun fail(code: String, message: String)
    fun addStateListener(listener: RealtimeMinutesStateListener)
    fun removeStateListener(listener: RealtimeMinutesStateListener)
    fun addTranscriptListener(listener: RealtimeMinutesTranscriptListener)
    fun removeTranscriptListener(listener: RealtimeMinutesTranscriptListener)
    fun addNoteListener(listener: RealtimeMinutesNoteListener)
    fun removeNoteListener(listener: RealtimeMinutesNoteListener)
    fun addTitleListener(listener: RealtimeMinutesTitleListener)
    fun removeTitleListener(listener: RealtimeMinutesTitleListener)
    fun updateTitle(title: String): Boolean = false
    fun addIncognitoListener(listener: RealtimeMinutesIncognitoListener)
    fun removeIncognitoListener(listener: RealtimeMinutesIncognitoListener)
    /**
     * Unless overridden, this fails immediately with ERROR_VOICE_BROADCAST_UNSUPPORTED, so callers
     * must handle the failure path.
     */
    fun loadVoiceBroadcastOptions(callback: RealtimeVoiceBroadcastOptionsCallback) {
        callback.onFailure(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported")
    }

    /**
     * Registration does nothing by default, so no voice broadcast events ever arrive.
     */
    fun addVoiceBroadcastListener(listener: RealtimeMinutesVoiceBroadcastListener) = Unit
    fun removeVoiceBroadcastListener(listener: RealtimeMinutesVoiceBroadcastListener) = Unit

    /**
     * Marks and text or image notes report failure through the two-argument onFailure of
     * RealtimeMinutesMarkCallback. Update, delete and refresh instead use
     * RealtimeMinutesSettingCallback with a QNError.
     */
    fun addMark(callback: RealtimeMinutesMarkCallback) {
        callback.onFailure(ERROR_MARK_UNAVAILABLE, "mark is unavailable")
    }

    fun addTextNote(content: String, callback: RealtimeMinutesMarkCallback) {
        callback.onFailure(ERROR_NOTE_UNAVAILABLE, "text note is unavailable")
    }

    fun updateTextNote(noteId: String, content: String, callback: RealtimeMinutesSettingCallback) {
        callback.onFailure(QNError(ERROR_NOTE_UNAVAILABLE, "update text note is unavailable"))
    }

    fun addImageNote(mediaId: String, callback: RealtimeMinutesMarkCallback) {
        callback.onFailure(ERROR_NOTE_UNAVAILABLE, "image note is unavailable")
    }

    fun deleteNote(noteId: String, callback: RealtimeMinutesSettingCallback) {
        callback.onFailure(QNError(ERROR_NOTE_UNAVAILABLE, "delete note is unavailable"))
    }

    fun refreshNotes(callback: RealtimeMinutesSettingCallback) {
        callback.onFailure(QNError(ERROR_NOTE_UNAVAILABLE, "note list is unavailable"))
    }

    fun refreshIncognitoMode(callback: RealtimeMinutesSettingCallback) {
        callback.onFailure(QNError(ERROR_INCOGNITO_UNSUPPORTED, "incognito mode is not supported"))
    }

    /**
     * Turns an on/off switch into setIncognitoSettings. Enabling keeps
     * getIncognitoTranscriptRetained (false by default), disabling always passes retainTranscript
     * true, and alwaysEnabled is null. For example, setIncognitoMode(true, cb) on a default
     * session calls setIncognitoSettings(true, false, null, cb), which fails with
     * ERROR_INCOGNITO_UNSUPPORTED.
     */
    fun setIncognitoMode(enabled: Boolean, callback: RealtimeMinutesSettingCallback) {
        setIncognitoSettings(
            enabled = enabled,
            retainTranscript = if (enabled) incognitoTranscriptRetained else true,
            alwaysEnabled = null,
            callback = callback,
        )
    }

    fun setIncognitoSettings(
        enabled: Boolean,
        retainTranscript: Boolean,
        alwaysEnabled: Boolean?,
        callback: RealtimeMinutesSettingCallback,
    ) {
        callback.onFailure(QNError(ERROR_INCOGNITO_UNSUPPORTED, "incognito mode is not supported"))
    }

    fun setVoiceBroadcastEnabled(enabled: Boolean, callback: RealtimeMinutesSettingCallback) {
        callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported"))
    }

    fun updateVoiceBroadcastSelections(selections: Map<String, String>, callback: RealtimeMinutesSettingCallback) {
        callback.onFailure(QNError(ERROR_VOICE_BROADCAST_UNSUPPORTED, "voice broadcast is not supported"))
    }

    /**
     * The callback is first wrapped by RealtimeSettingStatistics.translation. Unless config.mode
     * is OFF, the failure is therefore also recorded as a failed translate statistic with
     * ERROR_TRANSLATION_UNSUPPORTED before the caller's onFailure runs.
     */
    fun updateTranslation(config: RealtimeTranslationConfig, callback: RealtimeMinutesSettingCallback) {
        RealtimeSettingStatistics.translation(config, callback).onFailure(
            QNError(ERROR_TRANSLATION_UNSUPPORTED, "realtime translation is not supported"),
        )
    }

    /**
     * These are the error codes the default implementations above pass to callbacks, so callers
     * can recognise an unsupported feature.
     */
    companion object {
        const val ERROR_MARK_UNAVAILABLE = "realtime_mark_unavailable"
        const val ERROR_NOTE_UNAVAILABLE = "realtime_note_unavailable"
        const val ERROR_TRANSLATION_UNSUPPORTED = "realtime_translation_unsupported"
        const val ERROR_INCOGNITO_UNSUPPORTED = "realtime_incognito_unsupported"
        const val ERROR_VOICE_BROADCAST_UNSUPPORTED = "realtime_voice_broadcast_unsupported"
    }
}
