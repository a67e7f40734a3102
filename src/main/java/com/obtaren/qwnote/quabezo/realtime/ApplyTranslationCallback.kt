/*
 * Applies a translation config once the remote update succeeds. If the session is no longer alive,
 * it reports failure instead. Otherwise it stores the config, remembers the last mode that was not
 * OFF as the default, adjusts voice broadcast, turns realtime ASR on and syncs the record task.
 * translationUpdatePending is cleared on every path before the caller's callback runs.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.paas.record.RealtimeMinutesSettingCallback
import com.obtaren.qwnote.paas.record.RealtimeTranslationConfig
import com.obtaren.qwnote.paas.record.RealtimeTranslationMode

internal class ApplyTranslationCallback(
    private val session: QuabezoRealtimeMinutesSession,
    private val callback: RealtimeMinutesSettingCallback,
    private val config: RealtimeTranslationConfig,
) : QNCallback<Unit> {
    override fun onSuccess(value: Unit) {
        if (!QuabezoRealtimeMinutesSession.isAlive(session)) {
            session.translationUpdatePending = false
            callback.onFailure(
                QNError(
                    "quabezo_realtime_translation_config",
                    "session has ended",
                ),
            )
            return
        }
        session.translationConfig = config
        // OFF is never stored as the default, so the default always holds the last mode that was
        // not OFF.
        if (config.mode != RealtimeTranslationMode.OFF) {
            session.defaultTranslationMode = config.mode
        }
        // Turning translation off also turns voice broadcast off. A pending broadcast is enabled,
        // with resumeAfter set, only while the session is not paused.
        if (config.mode == RealtimeTranslationMode.OFF) {
            session.applyVoiceBroadcast(
                enabled = false,
                config = config,
                callback = QuabezoRealtimeMinutesSession.emptySettingCallback,
                resumeAfter = false,
            )
        } else if (session.voiceBroadcastPending && !session.isPaused()) {
            session.applyVoiceBroadcast(
                enabled = true,
                config = config,
                callback = QuabezoRealtimeMinutesSession.emptySettingCallback,
                resumeAfter = true,
            )
        }
        session.setRealtimeAsr(true)
        session.syncRecordTask(restartIfNeeded = true)
        QuabezoTraceUtils.i("QuabezoRealtimeMinutes", "[updateTranslation] success mode=${config.mode}")
        // Cleared before callback.onSuccess so a caller that starts another update from inside the
        // callback sees no update pending.
        session.translationUpdatePending = false
        callback.onSuccess()
    }

    override fun onException(error: QNError) {
        QuabezoTraceUtils.i(
            "QuabezoRealtimeMinutes",
            "[updateTranslation] failed code=${error.code} msg=${error.reason}",
        )
        session.translationUpdatePending = false
        callback.onFailure(error)
    }
}
