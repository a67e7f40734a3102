/*
 * Credentials and address returned when the device opens its access point.
 */
package com.obtaren.qwnote.quabezo.ota

data class QuabezoOtaWifiAccessPoint(
    val ssid: String,
    val password: String,
    val ip: String,
    val port: Int
)
