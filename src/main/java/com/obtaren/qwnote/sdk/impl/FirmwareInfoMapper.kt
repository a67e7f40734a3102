/*
 * Copies the current version, upgrade and offset from FirmwareInfo into QNFirmwareInfo without
 * changing them.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.ota.FirmwareInfo
import com.obtaren.qwnote.sdk.openapi.QNFirmwareInfo

internal object FirmwareInfoMapper : (FirmwareInfo) -> QNFirmwareInfo {
    override fun invoke(info: FirmwareInfo): QNFirmwareInfo =
        QNFirmwareInfo(info.curVersion, info.upgrade, info.offset.toLong())
}
