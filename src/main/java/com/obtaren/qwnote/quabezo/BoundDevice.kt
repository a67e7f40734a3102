/*
 * Holds one bound device's identity, account link, sync progress and display data as an immutable
 * value. Changes are made by copying it with new field values.
 */
package com.obtaren.qwnote.quabezo

/**
 * Only sn, devId, type, alias and boundAt must be given. devServId is null when the type has no
 * service id or its id is not valid hex, because toIntOrNull returns null in both cases.
 */
data class BoundDevice(
    val sn: String,
    val devId: String,
    val type: QuabezoDeviceType,
    val alias: String,
    val boundAt: Long,
    val deviceSecret: String = "",
    val accountType: Int = -1,
    val accountId: String = "",
    val lastSyncFid: Long = 0L,
    val lastActiveAtMillis: Long = 0L,
    val avatar: String = "",
    val productionImage: String = "",
    val firmwareVersion: String = "",
    val deviceAvatars: List<QuabezoDeviceAvatar> = emptyList(),
    // Derived from the device type's hex service id when not given
    val devServId: Int? = type.devServId?.toIntOrNull(16),
    val onlineStatus: Int? = null,
    val batteryPercent: Int? = null,
    val recordingFid: Long = 0L,
    val shownName: String = "",
    val lastSyncFidRight: Long = 0L,
    val hardwareEdition: String? = null,
    val firstActiveTime: Long = 0L,
)
