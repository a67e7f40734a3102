/*
 * Builds ASR engines for Quabezo sessions that all share one task requester. The no-argument
 * constructor takes the device-task service from the LiteRPC singleton; the other constructor
 * accepts a caller-supplied service.
 */
package com.obtaren.qwnote.quabezo.melvador

import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.rpc.LiteRPC

internal class QuabezoMelvaDorAsrEngineFactory(
    private val requester: QuabezoMelvaDorAsrTaskRequester,
) : MelvaDorAsrEngineFactory {
    constructor() : this(
        requester = QuabezoMelvaDorAsrTaskRequester(
            LiteRPC.getInstance()
                .getService(DeviceTaskIService::class.java),
        ),
    )

    constructor(service: DeviceTaskIService) : this(
        requester = QuabezoMelvaDorAsrTaskRequester(service),
    )

    override fun create(quabezoSession: QuabezoSession): MelvaDorAsrEngine {
        // Returns a fresh engine on every call, because each engine is single-use.
        return QuabezoMelvaDorAsrEngine(quabezoSession, requester)
    }
}
