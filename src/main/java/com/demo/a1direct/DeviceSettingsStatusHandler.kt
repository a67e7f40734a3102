/*
 * When a status arrives, toasts its battery percentage and firmware version. A null status is
 * ignored.
 */
package com.demo.a1direct

import com.obtaren.qwnote.sdk.openapi.QNDeviceStatus

internal class DeviceSettingsStatusHandler(
    private val activity: MainActivity,
) : (QNDeviceStatus?) -> Unit {
    override fun invoke(status: QNDeviceStatus?) {
        status?.let { activity.toast("电量 ${it.batteryPercent}% · 固件 ${it.firmwareVersion}") }
    }
}
