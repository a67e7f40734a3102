/*
 * Collects push events for connection, binding, scanning, bound-device list changes and recording
 * transcription submission in one open class. Connection, binding and transcription each report a
 * starting event, then a success or failure event.
 */
package com.obtaren.qwnote.sdk.openapi

/**
 * Optional push listener. All callbacks have default no-op implementations
 * so consumers override only what they need.
 */
open class QNDeviceListener {

    // ---- Connection lifecycle ----

    open fun onDeviceConnecting(deviceId: String?) {}
    /**
     * Connection callbacks take a nullable deviceId, so overrides must handle a null id.
     */
    open fun onDeviceConnected(deviceId: String?) {}
    open fun onDeviceDisconnected(deviceId: String?) {}
    open fun onDeviceConnectFailed(deviceId: String?, code: String, message: String) {}

    // ---- Binding lifecycle ----

    open fun onDeviceBindStarted(sn: String, type: QNDeviceType) {}
    open fun onDeviceBindCompleted(sn: String, type: QNDeviceType) {}
    /**
     * Bind and connect failures pass a code and message, matching QNCallback.onException.
     */
    open fun onDeviceBindFailed(sn: String, type: QNDeviceType, code: String, message: String) {}

    // ---- Scan lifecycle ----

    open fun onDeviceScanStarted() {}
    open fun onDeviceScanStopped() {}
    open fun onDeviceScanFailed(code: String, message: String) {}

    /** Current scan results. */
    open fun onDeviceScanResultsChanged(devices: List<QNScannedDevice>) {}

    // ---- Bound list ----

    /** The list of bound devices changed. */
    open fun onBoundDevicesChanged(devices: List<QNBoundDevice>) {}

    // ---- Record file transcription ----

    open fun onFileTranscriptionSubmitting(deviceId: String, fid: String) {}

    open fun onFileTranscriptionSubmitted(deviceId: String, fid: String) {}

    /**
     * Unlike the other failure callbacks, this one carries no error code or message.
     */
    open fun onFileTranscriptionSubmitFailed(deviceId: String, fid: String) {}
}
