/*
 * Pure decision helpers for auto-connect. They test whether two bound devices are the same target,
 * resolve the AUTO or OTHERS trigger for the preferred device from the active session, gate
 * attempts on enablement, blocking and Bluetooth, and detect session-removal edges.
 * AutoConnectService combines these results with its own state. selectAutoConnectTarget picks a
 * BLE target and skips it while a selected 4G device is online.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

/**
 * Account type and account id must both be equal. After that, a match on either devId or sn is
 * enough.
 */
internal fun isSameAutoConnectTarget(first: BoundDevice, second: BoundDevice): Boolean =
    first.accountType == second.accountType &&
        first.accountId == second.accountId &&
        (QuabezoIds.matches(first.devId, second.devId) || QuabezoIds.matchesSn(first.sn, second.sn))

/**
 * Resolves the trigger for connecting [targetDevice].
 *
 * Returns null when [targetDevice] does not match [preferredDevice] or when no connection should be made.
 */
internal fun resolvePreferredConnectionTrigger(
    targetDevice: BoundDevice?,
    preferredDevice: BoundDevice?,
    selectedDevice: BoundDevice?,
    activeSessionDeviceId: String?,
    activeSessionDeviceBound: Boolean = true,
): QuabezoConnectTrigger? {
    // For example, with the active session on bound device A, A also the selected device and B
    // preferred (different devId and sn), the result is OTHERS. If B were the selected device, the
    // result would be null.
    targetDevice ?: return null
    preferredDevice ?: return null
    if (!QuabezoIds.matches(targetDevice.devId, preferredDevice.devId) &&
        !QuabezoIds.matchesSn(targetDevice.sn, preferredDevice.sn)
    ) {
        return null
    }
    // With no active session, the preferred device is connected with AUTO.
    if (activeSessionDeviceId == null) return QuabezoConnectTrigger.AUTO
    if (!activeSessionDeviceBound) {
        // An unbound session device gives null when it is already the preferred device, and OTHERS
        // for any other device.
        return if (QuabezoIds.matches(activeSessionDeviceId, preferredDevice.devId)) null else QuabezoConnectTrigger.OTHERS
    }
    // A bound session without a selected device never triggers a connection.
    selectedDevice ?: return null
    return when {
        QuabezoIds.matches(activeSessionDeviceId, selectedDevice.devId) &&
            !QuabezoIds.matches(preferredDevice.devId, selectedDevice.devId) &&
            !QuabezoIds.matchesSn(preferredDevice.sn, selectedDevice.sn) ->
            QuabezoConnectTrigger.OTHERS
        else -> null
    }
}

internal fun isActiveSessionDeviceBound(activeSessionDeviceId: String?, boundDevices: List<BoundDevice>): Boolean =
    activeSessionDeviceId != null && boundDevices.any { QuabezoIds.matches(activeSessionDeviceId, it.devId) }

internal fun selectAutoConnectTarget(
    boundDevices: List<BoundDevice>,
    lastSelectedDevice: LastSelectedDevice? = null,
    isFourGDeviceOnline: (BoundDevice) -> Boolean = BoundDevice::isFourGDeviceOnlineByStorage,
): BoundDevice? {
    val selectedDevice = getLastSelectedDevice(boundDevices, lastSelectedDevice)
    // An online selected 4G device suppresses BLE auto-connect completely.
    if (selectedDevice != null && selectedDevice.type.is4G && isFourGDeviceOnline(selectedDevice)) {
        QuabezoTraceUtils.i(
            "AutoConnectService",
            "[selectAutoConnectTarget] 4G device selected and online, skip BLE auto connect devId=${selectedDevice.devId}",
        )
        return null
    }
    // 4G devices are filtered out, so only non-4G devices can be returned here.
    return getPreferredDevice(boundDevices.filterNot { it.type.is4G }, lastSelectedDevice)
}

internal fun shouldAttemptAutomaticConnection(
    autoConnectEnabled: Boolean,
    bluetoothEnabled: Boolean,
    blocked: Boolean,
    targetDevice: BoundDevice?,
): Boolean {
    return autoConnectEnabled && !blocked && targetDevice != null &&
        (targetDevice.type.is4G || bluetoothEnabled)
}

/**
 * Decide whether an active-session edge should arm the auto-connect idle debounce.
 *
 * Only reconnect after a session was present and then disappeared.
 */
internal fun shouldScheduleAutoConnectAfterSessionChange(
    previousSessionPresent: Boolean?,
    sessionPresent: Boolean,
): Boolean {
    val sessionRemoved = !sessionPresent
    // Null or false previous values give false, so only a true-to-false change schedules a check.
    return previousSessionPresent == true && sessionRemoved
}

private fun BoundDevice.isFourGDeviceOnlineByStorage(): Boolean {
    // A null onlineStatus counts as offline, and only 1 counts as online.
    return onlineStatus?.toInt() == 1
}
