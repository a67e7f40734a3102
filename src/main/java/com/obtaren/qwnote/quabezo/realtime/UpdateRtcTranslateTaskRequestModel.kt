/*
 * Holds the parameters for updating an RTC translate task: account, device, languages, scene, task
 * id and extra attributes. Each is a nullable public field that the caller fills in. @FieldIndex
 * gives the fields numbered slots from 1 to 10.
 */
package com.obtaren.qwnote.quabezo.realtime

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateRtcTranslateTaskRequestModel : Decodable {
    /**
     * 账号类型
     */
    @FieldIndex(1)
    @JvmField
    var accountType: Int? = null

    /**
     * 账号ID
     */
    @FieldIndex(2)
    @JvmField
    var accountId: String? = null

    /**
     * 请求ID
     */
    @FieldIndex(3)
    @JvmField
    var requestId: String? = null

    /**
     * 设备ID
     */
    @FieldIndex(4)
    @JvmField
    var deviceId: Long? = null

    /**
     * 转写源语言
     */
    @FieldIndex(5)
    @JvmField
    var sourceLanguage: String? = null

    /**
     * 转写翻译语言列表
     */
    @FieldIndex(6)
    @JvmField
    var targetLanguage: List<String>? = null

    /**
     * 转写场景
     */
    @FieldIndex(7)
    @JvmField
    var scene: String? = null

    /**
     * Starts null like every other field, so leaving it unset means no task id is sent in that
     * slot.
     */
    @FieldIndex(8)
    @JvmField
    var rtcTranslateTaskId: Long? = null

    /**
     * Typed as Any?, so this class puts no limit on the shape of the value stored here.
     */
    @FieldIndex(9)
    @JvmField
    var rtcTranslateTts: Any? = null

    @JvmField
    var hardwareEdition: String? = null

    /**
     * 扩展属性
     */
    @FieldIndex(10)
    @JvmField
    var attributes: Map<String, String>? = null

    override fun decode(index: Int, value: Any?) {
    }
}
