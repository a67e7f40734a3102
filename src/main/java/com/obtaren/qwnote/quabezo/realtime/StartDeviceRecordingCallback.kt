/*
 * Handles the device's reply to a start-recording request for a realtime minutes session. Replies
 * for a device session that is no longer current are dropped. The one exception is a successful
 * start after the minutes session has already ended while the protocol is still connected, which
 * is stopped again. For the current device session, a success parses the file id and begins
 * recording. An invalid id, a failure while beginning, or a device error all go through
 * failDeviceStart.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeMinutesState

internal class StartDeviceRecordingCallback(
    private val session: QuabezoRealtimeMinutesSession,
    private val quabezoSession: QuabezoSession,
) : Callback<String> {
    override fun onSuccess(t: String) {
        if (!session.isCurrentDeviceSession(quabezoSession)) {
            // Stale device session: stop the recording if the minutes session already ended
            if (session.state == RealtimeMinutesState.ENDED && quabezoSession.protocolConnected) {
                quabezoSession.stopRecording(QuabezoRealtimeMinutesSession.emptyCallback(session))
            }
            return
        }
        // The device reports the recording file id as a string; only positive ids are valid
        val fid = t.toLongOrNull()?.takeIf { it > 0L }
        if (fid == null) {
            QuabezoRealtimeMinutesSession.failDeviceStart(
                session,
                "quabezo_realtime_invalid_recording_fid",
                "A1 start recording returned invalid fid",
            )
            return
        }
        QuabezoTraceUtils.i(
            "QuabezoRealtimeMinutes",
            "[startDeviceRecording] success sessionId=${session.sessionId} deviceId=${quabezoSession.deviceId} fid=$fid",
        )
        // Errors as well as exceptions thrown while beginning the recording are caught and
        // reported as a device start failure instead of escaping from this callback.
        try {
            session.beginRecording(fid, updateSubject = false)
        } catch (error: Throwable) {
            QuabezoTraceUtils.e(
                "QuabezoRealtimeMinutes",
                "[startDeviceRecording] onDeviceRecordingReady failed sessionId=${session.sessionId} " +
                    "deviceId=${quabezoSession.deviceId} fid=$fid${QuabezoTraceUtils.stackTrace(error)}",
            )
            QuabezoRealtimeMinutesSession.failDeviceStart(
                session,
                "quabezo_realtime_device_ready_failed",
                "A1 recording ready flow failed",
            )
        }
    }

    override fun onException(code: String, msg: String) {
        if (!session.isCurrentDeviceSession(quabezoSession)) {
            return
        }
        QuabezoTraceUtils.e(
            "QuabezoRealtimeMinutes",
            "[startDeviceRecording] failed sessionId=${session.sessionId} deviceId=${quabezoSession.deviceId} " +
                "code=$code message=$msg",
        )
        QuabezoRealtimeMinutesSession.failDeviceStart(session, code, msg)
    }
}
