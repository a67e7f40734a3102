/*
 * Defines device setting operations: server queries, refresh, update, pushed values and value
 * listeners, with results returned through callbacks. Callers obtain the implementation from the
 * service registry with getImpl(). Most device ids and keys are nullable, and how null is treated
 * is left to the implementation.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.iot.callback.Callback

interface QuabezoSettingService {
    fun queryCloudStorageEnabled(deviceId: String, callback: Callback<Boolean>)

    fun queryDeviceSettings(
        deviceId: String,
        settingKeys: List<String>,
        callback: Callback<Map<String, String>>
    )

    fun queryAutoMinutesSettings(
        deviceId: String,
        callback: Callback<Map<String, String>>
    )

    /**
     * By default this fails through the callback with a fixed code. Implementations that do not
     * override it therefore report "not supported" instead of throwing.
     */
    fun queryFileEncryptionSecret(
        deviceId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<String>
    ) {
        callback.onException(
            "quabezo_file_encryption_secret_not_supported",
            "file encryption secret query is not supported"
        )
    }

    fun refreshDeviceSettings(
        deviceId: String,
        callback: Callback<Map<String, String>>
    )

    fun updateDeviceSetting(
        deviceId: String,
        settingKey: String,
        settingValue: String,
        callback: Callback<Unit>
    )

    fun addListener(listener: QuabezoSettingValueListener)

    fun removeListener(listener: QuabezoSettingValueListener)

    fun clear()

    fun applyPush(deviceId: String, settingKey: String, settingValue: String?)

    companion object {
        @JvmStatic
        fun getImpl(): QuabezoSettingService {
            // The implementation is looked up by this interface's class, so it must be registered
            // under QuabezoSettingService.
            return QNServiceRegistry.get(QuabezoSettingService::class.java)
        }
    }
}
