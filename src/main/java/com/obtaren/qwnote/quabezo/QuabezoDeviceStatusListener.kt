/*
 * Single-method callback, usable as a lambda, given each new device status.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoDeviceStatusListener {
    fun onDeviceStatusChanged(status: QuabezoDeviceStatus)
}
