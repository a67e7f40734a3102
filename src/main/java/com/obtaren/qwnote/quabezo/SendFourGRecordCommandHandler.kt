/*
 * Adapts the result of a send-device-task-command request to a JSON callback. Any success,
 * whatever the result model holds, yields an object whose "body" is an empty JSONObject.
 */
package com.obtaren.qwnote.quabezo

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.SendDeviceTaskCommandResultModel

internal class SendFourGRecordCommandHandler(
    private val callback: com.obtaren.qwnote.iot.callback.Callback<org.json.JSONObject>
) : RpcRequestHandler<SendDeviceTaskCommandResultModel>() {
    override fun onLoadSuccess(result: SendDeviceTaskCommandResultModel?) {
        callback.onSuccess(org.json.JSONObject().put("body", org.json.JSONObject()))
    }

    override fun onException(code: String, reason: String, throwable: Throwable?) {
        callback.onException(
            code.ifEmpty { "quabezo_4g_send_command_exception" },
            reason
        )
    }
}
