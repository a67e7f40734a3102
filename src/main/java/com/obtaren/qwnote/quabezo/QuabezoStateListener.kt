/*
 * Connection callbacks for a device known by serial number. Every method is an empty open no-op,
 * so a subclass overrides only the events it needs.
 */
package com.obtaren.qwnote.quabezo

open class QuabezoStateListener {
    open fun onConnecting(sn: String, deviceId: String?, type: QuabezoDeviceType) {
    }

    open fun onConnected(sn: String, deviceId: String?, type: QuabezoDeviceType) {
    }

    open fun onDisconnected(sn: String, deviceId: String?, type: QuabezoDeviceType) {
    }

    open fun onConnectFailed(sn: String, deviceId: String?, type: QuabezoDeviceType, code: String, message: String) {
    }
}
