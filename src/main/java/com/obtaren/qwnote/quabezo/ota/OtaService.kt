/*
 * Session-side OTA operations: query firmware, reserve and release the device, optionally open a
 * Wi-Fi access point, run and stop a transfer, and close the service. Its two startOta overloads
 * differ only in whether an access point is given.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.iot.callback.Callback

interface OtaService {
    val active: Boolean

    fun queryFirmware(targetVersion: String, callback: Callback<FirmwareInfo>)
    fun reserve()
    fun releaseReservation()
    fun openWifiAccessPoint(callback: Callback<QuabezoOtaWifiAccessPoint>)
    fun startOta(
        firmwarePath: String,
        newVersion: String,
        offset: Int,
        listener: OtaListener
    )
    /**
     * This overload takes a non-null access point; the other overload takes none.
     */
    fun startOta(
        firmwarePath: String,
        newVersion: String,
        offset: Int,
        accessPoint: QuabezoOtaWifiAccessPoint?,
        listener: OtaListener
    )
    fun closeWifiAccessPoint()
    fun handleOtaResult(msg: String?)
    fun stopOta()
    fun close()
}
