/*
 * Receives one setting change per call: a device id, a key and a value that may be null.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoSettingValueListener {
    fun onSettingChanged(deviceId: String, key: String, value: String?)
}
