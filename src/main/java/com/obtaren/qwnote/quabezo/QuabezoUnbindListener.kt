/*
 * Called with a device serial number while that device is being unbound.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoUnbindListener {
    fun onDeviceUnbinding(sn: String)

    fun onDeviceUnbound(sn: String) {}
}
