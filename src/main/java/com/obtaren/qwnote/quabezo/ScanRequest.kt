package com.obtaren.qwnote.quabezo

/**
 * 扫描请求，定义要发现的设备类型范围
 */
data class ScanRequest(
    val types: Set<QuabezoDeviceType> = setOf(QuabezoDeviceType.A1),
    val timeoutMs: Long = 0L,
    val excludeBound: Boolean = false,
    /** 按完整 SN 过滤。 */
    val targetSn: String? = null
)
