/*
 * Follows a device scan: start, changed device lists, errors and stop.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoScanObserver {
    fun onStart()

    fun onDevicesChanged(devices: List<QuabezoDevice>)

    fun onError(code: String, message: String)

    fun onStopped()
}
