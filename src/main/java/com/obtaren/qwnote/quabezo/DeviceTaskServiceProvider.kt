/*
 * A provider that asks LiteRPC for the DeviceTaskIService RPC client each time it is invoked.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.rpc.LiteRPC

object DeviceTaskServiceProvider : () -> DeviceTaskIService {
    override fun invoke(): DeviceTaskIService =
        LiteRPC.getInstance().getService(DeviceTaskIService::class.java)
}
