/*
 * Pure helpers for device-connection reporting: choosing the state to report, deciding whether
 * this phone gives up the device, finding another phone that holds it, and mapping server DTOs.
 */
@file:JvmName("DeviceConnectionCoordinatorKt")

package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.DeviceConnectionDTO

internal fun resolveDeviceConnectionReportState(
    requestedState: Int,
    currentPhoneBlocked: Boolean,
): Int {
    // A blocked current phone always reports 3, whatever was requested; for example, a requested 4
    // becomes 3.
    return if (currentPhoneBlocked) {
        QUABEZO_DEVICE_CONNECTION_STATUS_DISABLED
    } else {
        requestedState
    }
}

internal fun shouldYieldConnection(
    eventType: Int?,
    connection: QuabezoDeviceConnection,
    activeDeviceId: String?,
    currentPhoneDeviceId: String,
): Boolean {
    // A blank phone id on either side never causes a yield, nor does an event on a device other
    // than the active one.
    return eventType == 0 &&
        activeDeviceId != null &&
        QuabezoIds.matches(activeDeviceId, connection.deviceId) &&
        currentPhoneDeviceId.isNotBlank() &&
        connection.phoneDeviceId.isNotBlank() &&
        connection.phoneDeviceId != currentPhoneDeviceId
}

internal fun findConnectedOtherPhone(
    connections: List<QuabezoDeviceConnection>,
    currentPhoneDeviceId: String,
    deviceSn: String = "",
): QuabezoConnectedPhone? {
    // The first entry in list order with state 4 from a different phone wins. A blank phoneName
    // falls back to the phone's device id.
    return connections.firstOrNull { connection ->
        connection.state == 4 &&
            connection.phoneDeviceId.isNotBlank() &&
            connection.phoneDeviceId != currentPhoneDeviceId
    }?.let { connection ->
        QuabezoConnectedPhone(
            deviceId = connection.deviceId,
            phoneDeviceId = connection.phoneDeviceId,
            phoneName = connection.phoneName.ifBlank { connection.phoneDeviceId },
            deviceSn = deviceSn,
            appType = connection.appType,
        )
    }
}

// Returns null when the DTO has no positive device id or no non-blank app device id.
internal fun DeviceConnectionDTO.toQuabezoDeviceConnection(): QuabezoDeviceConnection? {
    val validDeviceId = deviceId?.takeIf { it > 0L }?.toString() ?: return null
    val validAppDeviceId = appDeviceId?.takeIf { it.isNotBlank() } ?: return null
    // Missing optional fields become empty strings, state 0 and accountType -1.
    return QuabezoDeviceConnection(
        validDeviceId,
        validAppDeviceId,
        appDeviceName ?: "",
        state ?: 0,
        connectionId ?: "",
        accountType ?: -1,
        accountId ?: "",
        connectUid ?: "",
        appType ?: "",
    )
}
