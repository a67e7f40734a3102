/*
 * Sends the session's initial translation config to the task gateway. Before that, it checks that
 * the session is alive and that bidirectional translation is not being requested during a call.
 */
package app.quabezo

import com.obtaren.qwnote.quabezo.realtime.QuabezoRealtimeMinutesSession
import com.obtaren.qwnote.quabezo.realtime.ApplyTranslationCallback
import com.obtaren.qwnote.paas.record.RealtimeTranslationMode

internal class TranslationConfigTask(
    private val session: QuabezoRealtimeMinutesSession
) : Function0<Unit> {
    override fun invoke() {
        // If the session is dead, the task does nothing and reports nothing.
        if (!QuabezoRealtimeMinutesSession.isAlive(session)) return
        if (
            session.translationConfig.mode == RealtimeTranslationMode.BIDIRECTIONAL &&
            session.isCallRecording
        ) {
            // The failure is reported as a start failure, and the method returns without touching
            // the task.
            QuabezoRealtimeMinutesSession.failDeviceStart(
                session,
                "quabezo_realtime_translation_unavailable",
                "bidirectional translation is unavailable during a call"
            )
            return
        }
        session.taskGateway.updateTask(
            request = session.translationTaskUpdate(
                config = session.resolveTranslationConfig(session.translationConfig)
                    .also { session.translationConfig = it }
            ),
            callback = ApplyTranslationCallback(session, QuabezoRealtimeMinutesSession.emptySettingCallback, session.translationConfig)
        )
    }
}
