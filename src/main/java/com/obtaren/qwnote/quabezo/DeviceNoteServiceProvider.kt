/*
 * A provider that asks LiteRPC for the DeviceNoteIService RPC client each time it is invoked.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_note.client.DeviceNoteIService
import com.obtaren.qwnote.rpc.LiteRPC

object DeviceNoteServiceProvider : () -> DeviceNoteIService {
    override fun invoke(): DeviceNoteIService =
        LiteRPC.getInstance().getService(DeviceNoteIService::class.java)
}
