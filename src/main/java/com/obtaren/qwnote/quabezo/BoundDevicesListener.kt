/*
 * Single-method callback that is handed the complete list of bound devices.
 */
package com.obtaren.qwnote.quabezo

fun interface BoundDevicesListener {
    fun onBoundDevicesUpdated(devices: List<BoundDevice>)
}
