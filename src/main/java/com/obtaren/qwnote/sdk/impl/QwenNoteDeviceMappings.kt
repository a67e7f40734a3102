/*
 * Converts the internal quabezo models for devices, sessions, status and files into the public QN
 * types that the SDK exposes, and converts device types in both directions. The object holds no
 * mutable state, so every function is a plain translation. status relies on recording for its
 * recording part and on the session's device type to read firmware. fileId and parseFileId form a
 * round trip that puts a partition prefix into a string id and takes it back out.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.QuabezoDevice
import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoRecordType
import com.obtaren.qwnote.quabezo.QuabezoRecordingStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.iot.ConnectionState
import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNConnectedDeviceInfo
import com.obtaren.qwnote.sdk.openapi.QNConnectionState
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceStatus
import com.obtaren.qwnote.sdk.openapi.QNDeviceType
import com.obtaren.qwnote.sdk.openapi.QNRecordType
import com.obtaren.qwnote.sdk.openapi.QNRecordingState
import com.obtaren.qwnote.sdk.openapi.QNRecordingStatus
import com.obtaren.qwnote.sdk.openapi.QNScannedDevice

/**
 * 公开模型映射属于 SDK 实现细节。
 */
internal object QwenNoteDeviceMappings {

    fun recording(value: QuabezoRecordingStatus): QNRecordingStatus? {
        // An audio status string that is not listed returns null instead of a guessed state. For
        // example, "rec_streaming" maps to RECORDING.
        val state = when (value.audioStatus) {
            "idle" -> QNRecordingState.IDLE
            "recording", "rec_streaming" -> QNRecordingState.RECORDING
            "hold", "pause", "paused" -> QNRecordingState.PAUSED
            else -> return null
        }
        // A negative duration is clamped to zero, so -5 becomes 0.
        return QNRecordingStatus(state, value.fid, value.durationMs.toLong().coerceAtLeast(0L))
    }

    /**
     * UNKNOWN has no quabezo constant with the same name, so it maps to OTHER. Every other value
     * depends on matching enum names, and valueOf throws IllegalArgumentException when no match
     * exists.
     */
    fun type(type: QNDeviceType): QuabezoDeviceType = when (type) {
        QNDeviceType.UNKNOWN -> QuabezoDeviceType.OTHER
        else -> QuabezoDeviceType.valueOf(type.name)
    }

    /**
     * CLEER, OTHER and ALL all become UNKNOWN, so the round trip loses them. For example, CLEER
     * becomes UNKNOWN and then OTHER.
     */
    fun type(type: QuabezoDeviceType): QNDeviceType = when (type) {
        QuabezoDeviceType.CLEER,
        QuabezoDeviceType.OTHER,
        QuabezoDeviceType.ALL -> QNDeviceType.UNKNOWN
        else -> QNDeviceType.valueOf(type.name)
    }

    /**
     * The when has no else branch, so adding a ConnectionState value stops compilation until this
     * mapping handles it.
     */
    fun connection(value: ConnectionState): QNConnectionState = when (value) {
        ConnectionState.Disconnected -> QNConnectionState.DISCONNECTED
        ConnectionState.Connecting -> QNConnectionState.CONNECTING
        ConnectionState.Connected -> QNConnectionState.CONNECTED
        ConnectionState.ConnectFailed -> QNConnectionState.CONNECT_FAILED
    }

    fun device(value: BoundDevice): QNBoundDevice =
        QNBoundDevice(
            deviceId = value.devId,
            sn = value.sn,
            name = value.alias,
            deviceType = type(value.type),
            firmwareVersion = value.firmwareVersion.ifBlank { null }
        )

    /**
     * Firmware is read only when the session returns a status. A null status and a blank version
     * both give null.
     */
    fun device(value: QuabezoSession): QNConnectedDeviceInfo =
        QNConnectedDeviceInfo(
            deviceId = value.deviceId,
            sn = value.sn,
            name = value.name,
            deviceType = type(value.deviceType),
            firmwareVersion = value.deviceStatus()
                ?.let(value.deviceType::firmwareVersion)
                ?.ifBlank { null }
        )

    fun status(value: QuabezoDeviceStatus, session: QuabezoSession): QNDeviceStatus {
        // The battery level is kept only when it lies in 0..100 and the device is 4G or the raw
        // map has "battery_percent". For example, 85 on a non-4G device without that key gives
        // null.
        val batteryPercent = value.batteryPercent.takeIf {
            it in 0..100 &&
                (session.deviceType.is4G || "battery_percent" in value.raw)
        }
        // Charging becomes null, meaning unknown, unless raw holds one of the charging keys. This
        // keeps a missing report apart from a real false.
        val charging = value.charging.takeIf {
            value.raw.keys.any { key -> key in CHARGING_KEYS }
        }
        return QNDeviceStatus(
            batteryPercent = batteryPercent,
            charging = charging,
            firmwareVersion = session.deviceType.firmwareVersion(value)?.ifBlank { null },
            recordingStatus = recording(value.recordingStatus),
            supportedAudioSources = session.supportedAudioSources,
            storageTotalSize = value.storageTotalSize,
            storageRemain = value.storageRemain
        )
    }

    /**
     * The record type is mapped exhaustively: MINUTES goes to RECORDING and OFFLINE_AUDIO_MEMO
     * goes to AUDIO_MEMO.
     */
    fun local(id: String, record: QuabezoSyncedFile): QNDeviceFile =
        QNDeviceFile(
            id,
            null,
            record.durationMs.coerceAtLeast(0L),
            null,
            when (record.type) {
                QuabezoRecordType.MINUTES -> QNRecordType.RECORDING
                QuabezoRecordType.OFFLINE_AUDIO_MEMO -> QNRecordType.AUDIO_MEMO
            }
        )

    fun scanned(value: QuabezoDevice): QNScannedDevice =
        QNScannedDevice(
            sn = value.sn,
            name = value.name,
            deviceType = type(value.type),
            rssi = value.rssi,
            deviceId = value.devId
        )

    /**
     * For example, LEFT with 42 gives "left#42", while DEFAULT with 42 gives "42".
     */
    fun fileId(partition: QuabezoFilePartition, fid: Long): String = when (partition) {
        QuabezoFilePartition.LEFT -> "left#$fid"
        QuabezoFilePartition.RIGHT -> "right#$fid"
        QuabezoFilePartition.DEFAULT -> fid.toString()
    }

    fun parseFileId(fid: String): Pair<QuabezoFilePartition, Long>? {
        val partition = when {
            fid.startsWith("left#") -> QuabezoFilePartition.LEFT
            fid.startsWith("right#") -> QuabezoFilePartition.RIGHT
            else -> QuabezoFilePartition.DEFAULT
        }
        // substringAfter takes the text after the first '#'.
        val raw = if (partition == QuabezoFilePartition.DEFAULT) fid else fid.substringAfter('#')
        // Only digits with no leading zero pass, so "042", "0", "-5", "+1" and "" all give null.
        // This keeps the id canonical, so fileId reproduces the input exactly.
        if (raw.isEmpty() || raw.first() !in '1'..'9' || raw.any { it !in '0'..'9' }) return null
        // toLongOrNull still returns null for digit strings beyond Long.MAX_VALUE.
        return partition to (raw.toLongOrNull() ?: return null)
    }

    /**
     * A raw status key from this set shows that the device reported its charging state.
     */
    private val CHARGING_KEYS = setOf("charging", "is_charging", "charge_status", "battery_status")
}
