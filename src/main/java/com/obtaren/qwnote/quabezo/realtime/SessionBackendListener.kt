/*
 * Turns backend events of a realtime minutes task into updates on the shared session: it stores
 * task identifiers, delivers transcripts, tracks pause and running state, arms timers on the
 * session handler and ends the session on failure or completion. All state lives on the session,
 * which this listener reads and writes directly. onRunning arms the transcript-timeout and
 * baseline-retry tasks that onTranscript and later callbacks depend on.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeMinutesAudioFile
import com.obtaren.qwnote.paas.record.RealtimeMinutesBackendListener
import com.obtaren.qwnote.paas.record.RealtimeMinutesEndType
import com.obtaren.qwnote.paas.record.RealtimeMinutesResult
import com.obtaren.qwnote.paas.record.RealtimeMinutesState
import com.obtaren.qwnote.paas.record.RealtimeTranscript

/**
 * 4G 实时纪要会话的后端监听器
 *
 * 适配 [RealtimeMinutesBackendListener] 到 4G 会话的回调逻辑。
 * 处理转写接收、生命周期事件、状态变更等。
 */
internal class SessionBackendListener(
    private val session: Quabezo4GBoundRealtimeMinutesSession,
) : RealtimeMinutesBackendListener {

    override fun onTaskCreated(taskId: Long, taskUuid: String, confId: String) {
        // Blank or non-positive values never overwrite earlier ones, so a later event with taskId
        // 0 keeps the stored id.
        if (taskId > 0L) {
            session._taskId = taskId
        }
        if (taskUuid.isNotBlank()) {
            session._taskUuid = taskUuid
        }
        if (confId.isNotBlank()) {
            session._confId = confId
        }
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][joinTrace] taskCreated taskId=${taskId} taskUuid=${taskUuid} confId=${confId} " +
                "is4GDevice=${session.rtcTranslateTask.is4GDevice}",
        )
    }

    override fun onTranscript(transcript: RealtimeTranscript) {
        val transcriptCount = session.receivedTranscriptCount.incrementAndGet()
        // The atomic counter returns 1 to exactly one call, so only the first transcript cancels
        // the timeout warning.
        if (transcriptCount == 1) {
            session.handler.removeCallbacks(session.transcriptWarnTask)
        }
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][transcriptTrace] onTranscript count=$transcriptCount seq=${transcript.sequence} " +
                "final=${transcript.final} isTranslationResult=${transcript.isTranslationResult} " +
                "textLen=${transcript.text.length} taskId=${session.taskId}",
        )
        // After the session has ended, transcripts are still counted and logged but neither cached
        // nor delivered to listeners.
        if (session.state == RealtimeMinutesState.ENDED) return
        val ownedTranscript = session.ownTranscript(transcript)
        session.cacheTranscript(ownedTranscript)
        session.transcriptListeners.forEach { listener ->
            listener.onTranscript(session, ownedTranscript)
        }
    }

    override fun onVoiceBroadcastResult(enabled: Boolean, success: Boolean) {
        if (success) {
            synchronized(session) {
                session.voiceBroadcastPending = enabled
            }
            session.updateVoiceBroadcast(enabled)
        } else {
            session.voiceBroadcastListeners.forEach { listener ->
                listener.onVoiceBroadcastChanged(session, session.voiceBroadcastEnabled)
            }
        }
    }

    override fun onPaused() {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][joinTrace] onPaused taskId=${session.taskId} confId=${session.confId}",
        )
        // Only the first pause event of a pause adds the running span to elapsed time, so repeated
        // onPaused calls do not count it twice.
        if (!session._paused) {
            session.accumulateElapsedMs(System.currentTimeMillis(), 0L)
            session._paused = true
        }
        session.stateListeners.forEach { listener ->
            listener.onPauseChanged(session, true)
        }
        session.suspendVoiceBroadcastForPause()
    }

    override fun onRunning() {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][joinTrace] onRunning (joined + recordStarted) taskId=${session.taskId} " +
                "confId=${session.confId} transcriptCount=${session.receivedTranscriptCount.get()}",
        )
        session._state = RealtimeMinutesState.RUNNING
        // paused stays true only when a baseline exists and the session was already paused;
        // hasBaseline=true with paused=true keeps the pause, and any other pair clears it.
        if (!session.hasBaseline || !session._paused) {
            session._paused = false
        }
        session.stateListeners.forEach { listener ->
            listener.onStateChanged(session, RealtimeMinutesState.RUNNING)
        }
        session.stateListeners.forEach { listener ->
            listener.onPauseChanged(session, session._paused)
        }
        // 转写超时检测：超时前仍未收到首条转写则执行告警任务
        session.recordStartMs = System.currentTimeMillis()
        // Removing before posting keeps a single pending warning and restarts its timeout on every
        // running event.
        session.handler.removeCallbacks(session.transcriptWarnTask)
        session.handler.postDelayed(session.transcriptWarnTask, session.transcriptTimeoutMs)
        // Baseline retries start again from attempt 0, one second later, only while no baseline
        // has been obtained.
        if (!session.hasBaseline) {
            session.baselineAttempts.set(0)
            session.handler.removeCallbacks(session.baselineRetryTask)
            session.handler.postDelayed(session.baselineRetryTask, 1000L)
        }
    }

    override fun onFailure(code: String, message: String) {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][joinTrace] onFailure code=$code msg=$message " +
                "transcriptCount=${session.receivedTranscriptCount.get()} " +
                "taskId=${session.taskId} confId=${session.confId}",
        )
        session._errorCode = code
        session._errorMessage = message
        // An end type already set on the session takes precedence; FAILED is used only when none
        // was recorded.
        session.endSession(session.endType ?: RealtimeMinutesEndType.FAILED)
    }

    override fun onCompleted(result: RealtimeMinutesResult, audioFile: RealtimeMinutesAudioFile?) {
        QuabezoTraceUtils.i(
            "Dinger4GBoundSession",
            "[4GBoundSession][4G][joinTrace] onCompleted endType=${session.endType} " +
                "transcriptCount=${session.receivedTranscriptCount.get()}",
        )
        session.endSession(session.endType ?: RealtimeMinutesEndType.NORMAL)
    }
}
