/*
 * Receives the full current device list after each discovery update.
 */
package com.obtaren.qwnote.quabezo

interface DiscoverCallback {
    fun onDevicesUpdated(devices: List<QuabezoDevice>)
}
