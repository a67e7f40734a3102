/*
 * Contract for joining and leaving the device's OTA Wi-Fi network.
 */
package com.obtaren.qwnote.quabezo.ota

internal interface QuabezoOtaWifiConnector {
    fun connect(accessPoint: QuabezoOtaWifiAccessPoint, listener: QuabezoOtaWifiConnectionListener)
    fun disconnect()
}
