/*
 * Sends the session's initial translation config to the task gateway. Before that, it checks that
 * the session is alive and that bidirectional translation is not being requested during a call.
 */
package app.quabezo

import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.realtime.QuabezoRealtimeMinutesSession
import com.obtaren.qwnote.quabezo.realtime.InitialTranslationCallback
import com.obtaren.qwnote.paas.record.RealtimeTranslationMode

class TranslationConfigTask(
    private val session: QuabezoRealtimeMinutesSession
) : Function0<Unit> {
    override fun invoke() {
        // If the session is dead, the task does nothing and reports nothing.
        if (!session.isAlive()) return
        if (
            session.translationConfig.mode == RealtimeTranslationMode.BIDIRECTIONAL &&
            session.isCallTranslation()
        ) {
            // The failure is reported with a phase label, and the method returns without touching
            // the task.
            session.reportStartFailure(
                error = QNError(
                    "quabezo_realtime_translation_unavailable",
                    "bidirectional translation is unavailable during a call"
                ),
                phase = "configure_rtc_translate_task"
            )
            return
        }
        session.taskGateway.updateTask(
            request = session.buildTranslationTaskRequest(
                taskId = session.deviceId,
                config = session.resolveTranslationConfig(session.translationConfig)
                    .also { session.translationConfig = it }
            ),
            callback = InitialTranslationCallback(session)
        )
    }
}
