/*
 * Marks a recording session as running once its RTC task exists. It does nothing after termination
 * or after a finish request.
 */
package com.obtaren.qwnote.paas.record

import android.os.SystemClock
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession

internal class RecordStartAction(
    private val session: MoziBackendSession,
    private val immediate: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (session.terminated || session.finishRequested) {
            return
        }
        session.rtcTaskPresent = true
        // The non-immediate path resumes recording and keeps any segment start already set,
        // recording elapsedRealtime only while the start is still zero.
        if (immediate) {
            session.markRunning()
        } else {
            session.resumeRecording()
            synchronized(session.stateLock) {
                if (session.activeSegmentStart == 0L) {
                    session.activeSegmentStart = SystemClock.elapsedRealtime()
                }
            }
            session.listener.onRunning()
        }
    }
}
