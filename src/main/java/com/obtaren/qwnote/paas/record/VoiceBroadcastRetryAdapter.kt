/*
 * Adapts an output's failure callback, which receives an error code, into a
 * VoiceBroadcastFailureReport. The report is posted to the main thread with that error code, the
 * generation that created the output, and the conference session and service to act on.
 */
package com.obtaren.qwnote.paas.record

import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.obtaren.qwnote.paas.record.MoziRealtimeMinutesBackend.MoziBackendSession

internal class VoiceBroadcastRetryAdapter(
    private val session: MoziBackendSession,
    private val generation: Int,
    private val confSession: IConfSession,
    private val service: AiInterpreterService,
) : (Int) -> Unit {
    override fun invoke(errorCode: Int) {
        session.runOnMainThread(
            VoiceBroadcastFailureReport(
                session = session,
                generation = generation,
                confSession = confSession,
                service = service,
                errorCode = errorCode,
            )
        )
    }
}
