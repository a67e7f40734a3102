/*
 * Connects to a device's OTA Wi-Fi access point by delegating to QuabezoWifiConnector with the
 * access point's SSID and password. It turns the boolean connect result into the listener's
 * onConnected or onConnectionFailed, and forwards later disconnects unchanged.
 */
package com.obtaren.qwnote.quabezo.ota

import android.content.Context
import com.obtaren.qwnote.quabezo.wifi.QuabezoWifiConnector

internal class SystemQuabezoOtaWifiConnector(
    context: Context,
) : QuabezoOtaWifiConnector {
    private val wifiConnector = QuabezoWifiConnector(context)

    override fun connect(
        accessPoint: QuabezoOtaWifiAccessPoint,
        listener: QuabezoOtaWifiConnectionListener
    ) {
        // The second argument of onResult is ignored, so failure details never reach the listener.
        wifiConnector.connect(
            ssid = accessPoint.ssid,
            password = accessPoint.password,
            onResult = { connected, _ ->
                if (connected) {
                    listener.onConnected()
                } else {
                    listener.onConnectionFailed()
                }
            },
            onDisconnected = listener::onDisconnected,
        )
    }

    override fun disconnect() {
        wifiConnector.disconnect()
    }
}
