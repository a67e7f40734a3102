/*
 * Chooses which bound device to use by weighing the user's last selection against device
 * activation times. getLastSelectedDevice finds the selected device by id, and getPreferredDevice
 * keeps it unless another device was first activated after it was selected. The private
 * traceSummary helpers render a device or selection as one line, or "none".
 */
package com.obtaren.qwnote.quabezo

private fun BoundDevice?.traceSummary(): String =
    this?.let { "${it.devId}(firstActiveTime=${it.firstActiveTime},activeAt=${it.lastActiveAtMillis})" } ?: "none"

private fun LastSelectedDevice?.traceSummary(): String =
    this?.let { "${it.deviceId}(selectedAt=${it.selectedAtMillis})" } ?: "none"

internal fun getLastSelectedDevice(
    devices: List<BoundDevice>,
    lastSelectedDevice: LastSelectedDevice?,
): BoundDevice? {
    lastSelectedDevice ?: return null
    return devices.firstOrNull { it.devId == lastSelectedDevice.deviceId }
}

internal fun getPreferredDevice(
    devices: List<BoundDevice>,
    lastSelectedDevice: LastSelectedDevice?,
): BoundDevice? {
    val lastSelected = if (lastSelectedDevice != null && lastSelectedDevice.selectedAtMillis > 0) {
        getLastSelectedDevice(devices, lastSelectedDevice)
    } else {
        null
    }
    val lastSelectedAt = lastSelectedDevice?.selectedAtMillis ?: 0L
    val latestActivatedDevice =
        devices.filter { it.firstActiveTime > 0 }.maxByOrNull { it.firstActiveTime }
    // Example: a selection at 100 and a device first active at 200 picks that device, while a
    // selection at 300 or 200 keeps the selection. If the selection doesn't match a device, it
    // falls back to the newest activation, then to the first device, or to null when the list is
    // empty.
    return when {
        lastSelected == null -> latestActivatedDevice ?: devices.firstOrNull()
        latestActivatedDevice != null && lastSelectedAt < latestActivatedDevice.firstActiveTime ->
            latestActivatedDevice
        else -> lastSelected
    }
}
