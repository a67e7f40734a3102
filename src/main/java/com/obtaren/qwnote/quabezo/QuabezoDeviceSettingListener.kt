package com.obtaren.qwnote.quabezo

/**
 * Single-method callback, usable as a lambda, told of each setting change.
 */
fun interface QuabezoDeviceSettingListener {
    fun onDeviceSettingChanged(change: QuabezoDeviceSettingChange)
}
