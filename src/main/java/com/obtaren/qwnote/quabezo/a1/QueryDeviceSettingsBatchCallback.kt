/*
 * Turns a device-settings query reply into a key-to-value map for the callback, and reports RPC
 * errors through RpcErrorBridge.
 */
package com.obtaren.qwnote.quabezo.a1

import app.result.RpcErrorBridge
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.QueryDeviceSettingResultModel
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryDeviceSettingsBatchCallback(
    private val settingKeys: List<String>?,
    private val callback: Callback<Map<String, String>>,
    private val server: A1RpcServer,
) : RpcRequestHandler<QueryDeviceSettingResultModel>() {
    override fun onException(code: String, reason: String, exception: Throwable?) {
        RpcErrorBridge.reportFailure(code, reason, server, callback, exception)
    }

    override fun onLoadSuccess(result: QueryDeviceSettingResultModel?) {
        // Keys are trimmed, and null or empty ones are dropped; for duplicate keys, toMap keeps
        // the last value.
        val values = result?.settingList.orEmpty().mapNotNull { item ->
            val key = item.settingKey?.trim().takeUnless { it.isNullOrEmpty() } ?: return@mapNotNull null
            key to item.settingValue
        }.toMap()
        // When settingKeys is given, the map has only those keys that have a value, so ["a","b"]
        // against a reply of " a " to "1" gives {a=1}; when settingKeys is null, all reply values
        // are returned.
        callback.onSuccess((settingKeys?.associateWith { values[it] } ?: values).mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
    }
}
