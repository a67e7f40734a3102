/*
 * Holds the arguments for asking which minutes-generation options apply to one file, for an
 * account and device. They include how many recommended templates to return, and decode sets the
 * fields by index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 生成妙记的配置查询入参
 */
class GenerateMinutesConfigQueryRequestModel : Decodable {
    /**
     * accountType
     */
    @FieldIndex(1)
    var accountType: Int? = null

    /**
     * accountId
     */
    @FieldIndex(2)
    var accountId: String? = null

    /**
     * 文件id
     */
    @FieldIndex(3)
    var fileId: String? = null

    /**
     * requestId
     */
    @FieldIndex(4)
    var requestId: String? = null

    /**
     * 期望返回推荐模板数量
     */
    @FieldIndex(5)
    var recommendTemplateCount: Int? = null

    /**
     * deviceId
     */
    @FieldIndex(6)
    var deviceId: Long? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> fileId = value as String
            4 -> requestId = value as String
            // recommendTemplateCount stays null unless index 5 is decoded, and decode applies no
            // range or default to it.
            5 -> recommendTemplateCount = value as Int
            6 -> deviceId = value as Long
        }
    }
}
