/*
 * Receives the SDK's result for subscribeInterpreting and moves the follow-up work onto the main
 * thread through session.runOnMainThread, so binding and teardown run there. On success it hands
 * everything to VoiceBroadcastOutputBinder, including the shared started flag. On failure it hands
 * the DDFailure to VoiceBroadcastSubscribeFailure. Both carry the generation number, so a result
 * that arrives after the request was superseded is ignored there.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.utils.DDCallback
import com.alibaba.android.mozisdk.utils.DDFailure
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession
import kotlin.jvm.internal.Ref

internal class VoiceBroadcastSubscribeCallback(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
    private val languages: List<AiInterpreterService.InterpreterChannel>,
    private val callback: RealtimeMinutesSettingCallback,
    private val scene: String,
    private val started: Ref.BooleanRef,
) : DDCallback<Any> {
    /**
     * The subscribe result value is not used; only the fact of success matters.
     */
    override fun onSuccess(result: Any?) {
        session.runOnMainThread(
            VoiceBroadcastOutputBinder(
                session = session,
                generation = generation,
                confSession = confSession,
                service = service,
                languages = languages,
                callback = callback,
                scene = scene,
                started = started,
            )
        )
    }

    override fun onFail(failure: DDFailure?) {
        session.runOnMainThread(
            VoiceBroadcastSubscribeFailure(
                session = session,
                generation = generation,
                confSession = confSession,
                service = service,
                callback = callback,
                failure = failure,
            )
        )
    }
}
