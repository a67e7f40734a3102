package com.obtaren.qwnote.quabezo

/**
 * 绑定请求参数。
 * @param sn 设备 SN
 * @param type 设备类型
 */
data class BindRequest(
    val sn: String,
    val type: QuabezoDeviceType = QuabezoDeviceType.A1
)
