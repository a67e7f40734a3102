/*
 * Reply handler for a device-task update that discards both outcome paths, so whoever issues that
 * update never learns whether it succeeded or failed.
 */
package com.obtaren.qwnote.quabezo.a1

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateDeviceTaskResultModel

internal class MarkOtaUpgradeTaskRunningCallback : RpcRequestHandler<UpdateDeviceTaskResultModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        // Errors are ignored.
    }

    override fun onLoadSuccess(result: UpdateDeviceTaskResultModel?) {
        // The result is ignored.
    }
}
