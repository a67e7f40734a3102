package com.obtaren.qwnote.sdk.openapi

/** 当前设备状态快照。 */
data class QNDeviceStatus @JvmOverloads constructor(
    val batteryPercent: Int? = null,
    val charging: Boolean? = null,
    val firmwareVersion: String? = null,
    val recordingStatus: QNRecordingStatus? = null,
    val supportedAudioSources: Set<Int>? = null,
    val storageTotalSize: Int = 0,
    val storageRemain: Int = 0,
)
