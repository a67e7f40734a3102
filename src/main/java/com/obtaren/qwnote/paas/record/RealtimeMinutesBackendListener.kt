/*
 * Callbacks a backend session uses to report task creation, running and paused states,
 * transcripts, completion with its audio file, or failure with a code and message. The voice
 * broadcast callbacks default to doing nothing, so implementers may skip them.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.utils.QNError

interface RealtimeMinutesBackendListener {
    fun onTaskCreated(taskId: Long, taskUuid: String, confId: String)
    fun onRunning()
    fun onTranscript(transcript: RealtimeTranscript)
    fun onPaused()
    fun onCompleted(result: RealtimeMinutesResult, audioFile: RealtimeMinutesAudioFile?)
    fun onFailure(code: String, message: String)
    fun onVoiceBroadcastResult(enabled: Boolean, success: Boolean) { }
    fun onVoiceBroadcastStopped(error: QNError) { }
}
