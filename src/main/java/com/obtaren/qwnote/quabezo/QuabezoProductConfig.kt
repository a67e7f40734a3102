package com.obtaren.qwnote.quabezo

/**
 * 产品配置信息。
 */
data class QuabezoProductConfig(
    val devServId: Int?,
    val productKey: String,
    val oneDevice: Boolean?,
    val ability: Int?,
    val bindType: String,
    val connectType: String,
    val deviceName: String,
    val imageUrl: String,
    val deviceType: String,
    val productName: String,
    val extension: String,
    val bindTargetType: Int?,
    val productAvatar: String,
    val productExtensionProperties: String,
)
