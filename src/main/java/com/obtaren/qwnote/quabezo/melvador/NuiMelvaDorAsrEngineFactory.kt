/*
 * Creates a NuiMelvaDorAsrEngine for each QuabezoSession, and all of them share one credential
 * requester tied to the application context. The public constructor looks up DeviceTaskIService
 * through LiteRPC; the internal one accepts any service instance.
 */
package com.obtaren.qwnote.quabezo.melvador

import android.content.Context
import androidx.core.app.LocaleManagerCompat
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.rpc.LiteRPC

class NuiMelvaDorAsrEngineFactory internal constructor(
    context: Context,
    service: DeviceTaskIService
) : MelvaDorAsrEngineFactory {

    constructor(context: Context) : this(
        context,
        LiteRPC.getInstance().getService(DeviceTaskIService::class.java)
    )

    private val applicationContext = context.applicationContext
    /**
     * The language lambda reads the first system locale each time it runs; an empty locale list
     * makes requireNotNull throw.
     */
    private val credentialRequester = NuiMelvaDorAsrCredentialRequester(
        service = service,
        systemLanguageProvider = {
            requireNotNull(LocaleManagerCompat.getSystemLocales(applicationContext)[0]).language
        }
    )

    override fun create(quabezoSession: QuabezoSession): MelvaDorAsrEngine {
        return NuiMelvaDorAsrEngine(applicationContext, quabezoSession, credentialRequester)
    }
}
