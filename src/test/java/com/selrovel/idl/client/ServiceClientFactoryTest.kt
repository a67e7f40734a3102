package com.selrovel.idl.client

import com.alibaba.doraemon.Doraemon
import com.alibaba.wukong.idl.sync.client.SyncService
import com.alibaba.wukong.idl.sync.models.SyncInfoModel
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConfig
import com.selrovel.idl.service.ResultError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServiceClientFactoryTest {
    @After
    fun tearDown() = LiteRPC.getInstance().shutdown()

    /** Sync asks ServiceClientFactory for its service: once LiteRPC is configured the call is LiteRPC's, which fails it to the handler with -4002 while no channel is open. */
    @Test
    fun syncCallsGoThroughLiteRpcOnceItIsConfigured() {
        val app = RuntimeEnvironment.getApplication()
        Doraemon.init(app)
        LiteRPC.getInstance().configure(app, LiteRpcConfig())
        var error: ResultError? = null
        ServiceClientFactory.create(SyncService::class.java).getState(SyncInfoModel(), object : BaseRequestHandler<SyncInfoModel>() {
            override fun caught(e: ResultError?, t: Throwable?) { error = e }
        })
        assertEquals("-4002", error?.code)
        assertEquals("Network error, please try again later", error?.reason)
    }
}
