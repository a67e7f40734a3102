/*
 * Checks that LiteRpcServiceProxy turns an IDL service interface into calls over a LiteRpc channel
 * and maps each kind of channel reply onto the request handler. The proxy is built from a lambda
 * that answers every call by running the given reply on its callback. Each case therefore feeds
 * exactly one reply straight back to the handler.
 */
package com.obtaren.qwnote.rpc.websocket

import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client.DeviceIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceUnBindRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceUnBindResultModel
import com.obtaren.qwnote.rpc.LiteRpcCallback
import com.obtaren.qwnote.rpc.LiteRpcResponse
import com.selrovel.idl.client.BaseRequestHandler
import com.selrovel.idl.service.ResultError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteRpcServiceProxyTest {
    /**
     * Records which handler method ran: succeeded flips in onSuccess, and error keeps what caught
     * received.
     */
    private class Unbind : BaseRequestHandler<DeviceUnBindResultModel>() {
        var succeeded = false
        var error: ResultError? = null
        override fun onSuccess(resp: DeviceUnBindResultModel?) { succeeded = true }
        override fun caught(e: ResultError?, t: Throwable?) { error = e }
    }

    /** Unbinds the device through the IDL proxy, the channel answering as [reply] does. */
    private fun unbind(reply: LiteRpcCallback.() -> Unit): Unbind = Unbind().also {
        LiteRpcServiceProxy { _, callback -> callback.reply() }.create(DeviceIService::class.java)
            .unbindV3(DeviceUnBindRequestModel(), it)
    }

    /** A call that the cloud refuses, that fails on the way or that answers what its handler can't read reaches caught, never onSuccess. */
    @Test
    fun refusedLostAndUnreadableRepliesReachTheHandlerAsResultErrors() {
        // A refused call's JSON body supplies both the code and the reason.
        val refused = unbind { onSuccess(LiteRpcResponse(404, """{"code":"404","reason":"device is not bound"}""".toByteArray())) }
        assertEquals(listOf("404", "device is not bound", false), listOf(refused.error?.code, refused.error?.reason, refused.succeeded))

        // With no body, the status code and the message fill them instead.
        val bare = unbind { onSuccess(LiteRpcResponse(503, message = "busy")) }
        assertEquals(listOf("503", "busy"), listOf(bare.error?.code, bare.error?.reason))

        // A transport failure's numeric code arrives as its string form.
        val lost = unbind { onFailure(-4001, "WebSocket LWP request timeout") }
        assertEquals(listOf("-4001", "WebSocket LWP request timeout"), listOf(lost.error?.code, lost.error?.reason))

        val unreadable = unbind { onSuccess(LiteRpcResponse(200, "[1,2]".toByteArray())) }
        // A 200 reply whose body is a JSON array can't be read as the result model, so it yields
        // -4108 instead of success.
        assertEquals(listOf("-4108", false), listOf(unreadable.error?.code, unreadable.succeeded))
    }
}
