/*
 * Snapshot of a device's state. Its mutable fields default to zero, false or empty, except
 * deviceRole, which starts at -1. The last three fields are read-only, and raw holds extra status
 * entries as strings.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoDeviceStatus(
    var recordingStatus: QuabezoRecordingStatus = QuabezoRecordingStatus(),
    var batteryPercent: Int = 0,
    var batteryPercentCase: Int = 0,
    var batteryPercentLeft: Int = 0,
    var batteryPercentRight: Int = 0,
    var charging: Boolean = false,
    var deviceRole: Int = -1,
    var peerOnline: Boolean = false,
    var firmwareVersion: String = "",
    var bleStatus: Boolean = false,
    var raw: Map<String, String> = emptyMap(),
    val vendorFirmwareVersion: String = "",
    val storageTotalSize: Int = 0,
    val storageRemain: Int = 0,
)
