package com.obtaren.qwnote.sdk.openapi

/** 固件升级信息。 */
data class QNFirmwareInfo(
    val currentVersion: String,
    val upgradeAllowed: Boolean,
    val offsetBytes: Long,
)
