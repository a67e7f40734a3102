/*
 * Describes the device side of a firmware update: busy, connection and sync flags, then commands
 * to stop recording or file sync and open a Wi-Fi access point. The access point that
 * openOtaWifiAccessPoint returns is what startOta needs, so the access point must be opened before
 * the transfer starts.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.iot.callback.Callback
import java.io.File

interface QuabezoOtaDevice {
    val deviceId: String
    val connected: Boolean
    val busy: Boolean
    val fileSyncing: Boolean
    /**
     * Reports true unless an implementation overrides it.
     */
    val supportsWifi: Boolean
        get() = true

    fun queryDeviceStatus(callback: Callback<QuabezoDeviceStatus>)

    fun stopRecording(callback: Callback<Unit>)

    fun cancelFileSync(callback: Callback<Unit>)

    fun openOtaWifiAccessPoint(callback: Callback<QuabezoOtaWifiAccessPoint>)

    fun closeOtaWifiAccessPoint()

    fun startOta(
        file: File,
        version: String,
        accessPoint: QuabezoOtaWifiAccessPoint?,
        listener: OtaListener
    )

    fun stopOta()

    fun reserveOta()

    fun releaseOta()
}
