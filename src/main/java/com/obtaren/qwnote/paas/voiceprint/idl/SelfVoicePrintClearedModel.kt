package com.obtaren.qwnote.paas.voiceprint.idl

/**
 * 个人声纹清除信息。
 */
class SelfVoicePrintClearedModel {
    /**
     * 声纹请求标识列表。
     */
    @JvmField
    var requestIds: List<String>? = null

    /**
     * 归属用户。
     */
    @JvmField
    var ownerUid: String? = null
}
