/*
 * Converts a device-connection list reply into QuabezoDeviceConnection values for the callback.
 * Only entries with a usable device id and app device id are kept. A null reply or a null list
 * yields an empty list.
 */
package com.obtaren.qwnote.quabezo.a1

import app.result.ResultErrorFactory
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.ACCOUNT_TYPE_UNKNOWN
import com.obtaren.qwnote.quabezo.QuabezoDeviceConnection
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.QueryDeviceConnectionListResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryDeviceConnectionsCallback(
    private val callback: Callback<List<QuabezoDeviceConnection>>,
) : RpcRequestHandler<QueryDeviceConnectionListResultModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        val error = ResultErrorFactory.createResultError(code, "code", reason, "reason", code, reason)
        // A null code from the error factory becomes "2", and a null reason falls back to the
        // exception message or an empty string.
        callback.onException(error.code ?: "2", error.reason ?: exception?.message.orEmpty())
    }

    override fun onLoadSuccess(result: QueryDeviceConnectionListResultModel?) {
        callback.onSuccess(
            result?.connectionList.orEmpty().mapNotNull { device ->
                val deviceId = device.deviceId?.takeIf { id -> id > 0L }?.toString() ?: return@mapNotNull null
                // An entry is dropped if its device id is missing or not positive (0 or -5 drops
                // it), or if its app device id is blank; a kept device id is passed on as a
                // decimal string.
                val appDeviceId = device.appDeviceId?.takeIf { id -> id.isNotBlank() } ?: return@mapNotNull null
                // Other missing fields get defaults: state becomes 0, accountType becomes -1 and
                // strings become empty.
                QuabezoDeviceConnection(
                    deviceId = deviceId,
                    phoneDeviceId = appDeviceId,
                    phoneName = device.appDeviceName.orEmpty(),
                    state = device.state ?: 0,
                    connectionId = device.connectionId.orEmpty(),
                    accountType = device.accountType ?: ACCOUNT_TYPE_UNKNOWN,
                    accountId = device.accountId.orEmpty(),
                    connectUid = device.connectUid.orEmpty(),
                    appType = device.appType.orEmpty(),
                )
            }
        )
    }
}
