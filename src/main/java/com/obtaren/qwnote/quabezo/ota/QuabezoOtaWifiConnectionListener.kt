/*
 * Told of the Wi-Fi link used during OTA: connected, failed or disconnected.
 */
package com.obtaren.qwnote.quabezo.ota

internal interface QuabezoOtaWifiConnectionListener {
    fun onConnected()

    fun onConnectionFailed()

    fun onDisconnected()
}
