/*
 * Handles the reply of a create-upgrade-version-task RPC. When the reply carries both a task id
 * and a package download URL, the task is marked running through the server and the package is
 * handed to the callback.
 */
package com.obtaren.qwnote.quabezo.a1

import app.result.RpcErrorBridge
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.QuabezoOtaUpgradePackage
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUpgradeVersionTaskResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class CreateOtaUpgradeTaskCallback(
    private val callback: Callback<QuabezoOtaUpgradePackage>,
    private val server: A1RpcServer,
    private val identity: A1RpcServer.DeviceConnectionIdentity,
) : RpcRequestHandler<CreateUpgradeVersionTaskResultModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        RpcErrorBridge.reportFailure(code, reason, server, callback, exception)
    }

    override fun onLoadSuccess(result: CreateUpgradeVersionTaskResultModel?) {
        val upgradeTask = result?.upgradeVersionTask
        val taskId = upgradeTask?.deviceTask?.taskId?.takeIf { it.isNotBlank() }
        val downloadUrl = upgradeTask?.packageDownloadUrl?.takeIf { it.isNotBlank() }
        // If either value is missing or blank, the callback gets an invalid-response error and no
        // task is marked running.
        if (taskId.isNullOrBlank() || downloadUrl.isNullOrBlank()) {
            callback.onException("quabezo_rpc_invalid_response", "createUpgradeVersionTask response is invalid")
            return
        }
        // Marking runs before onSuccess, so the running-state update is requested before the
        // caller sees the package.
        server.markOtaUpgradeTaskRunning(taskId, identity)
        callback.onSuccess(
            QuabezoOtaUpgradePackage(
                taskId = taskId,
                downloadUrl = downloadUrl,
            )
        )
    }
}
