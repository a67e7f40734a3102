/*
 * Maps a device settings map to whether cloud storage is enabled, and passes errors through
 * unchanged.
 */
package com.obtaren.qwnote.quabezo.a1

import com.obtaren.qwnote.quabezo.QuabezoDeviceSetting
import com.obtaren.qwnote.iot.callback.Callback

internal class QueryDeviceCloudStorageEnabledCallback(
    private val callback: Callback<Boolean>,
) : Callback<Map<String, String>> {
    override fun onException(code: String, msg: String) {
        callback.onException(code, msg)
    }

    override fun onSuccess(t: Map<String, String>) {
        val storageType = t[QuabezoDeviceSetting.STORAGE_TYPE]
        // Storage counts as enabled unless storage_type is absent, blank or "-1"; for example, "0"
        // gives true.
        callback.onSuccess(!storageType.isNullOrBlank() && storageType != QuabezoDeviceSetting.STORAGE_TYPE_DISABLED)
    }
}
