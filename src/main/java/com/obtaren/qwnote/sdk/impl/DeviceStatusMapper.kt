/*
 * Binds a session to the mapper so that each status needs only one argument, then delegates to
 * QwenNoteDeviceMappings.status.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.sdk.openapi.QNDeviceStatus

internal class DeviceStatusMapper(private val session: QuabezoSession) : (QuabezoDeviceStatus) -> QNDeviceStatus {
    override fun invoke(status: QuabezoDeviceStatus): QNDeviceStatus = QwenNoteDeviceMappings.status(status, session)
}
