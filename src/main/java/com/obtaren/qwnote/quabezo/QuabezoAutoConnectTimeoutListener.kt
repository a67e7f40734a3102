/*
 * Told when automatic connection ended without finding the device.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoAutoConnectTimeoutListener {
    fun onAutoConnectDeviceNotFound()
}
