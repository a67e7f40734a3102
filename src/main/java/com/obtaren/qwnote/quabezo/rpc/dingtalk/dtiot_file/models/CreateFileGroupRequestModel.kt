/*
 * Holds the arguments for creating a file group under an optional parent group, with name,
 * keywords, knowledge-base sync settings and device id. decode sets each field from the value
 * whose index matches its @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 新建文件分组入参
 */
class CreateFileGroupRequestModel : Decodable {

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
     * 分组名称
     */
    @FieldIndex(3)
    var groupName: String? = null

    /**
     * 父分组Id
     */
    @FieldIndex(4)
    var parentGroupId: Long? = null

    /**
     * requestId
     */
    @FieldIndex(5)
    var requestId: String? = null
    /**
     * 分组底下文件是否同步到知识库的配置
     */
    @FieldIndex(6)
    var syncKnowledgeConfig: SyncKnowledgeConfigDTO? = null

    /**
     * 关键词
     */
    @FieldIndex(7)
    var keywords: List<String>? = null

    /**
     * deviceId
     */
    @FieldIndex(8)
    var deviceId: Long? = null

    /**
     * Each index maps to one field, and an index with no case leaves every field unchanged. A null
     * or wrongly typed value makes the cast throw.
     */
    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> groupName = value as String
            4 -> parentGroupId = value as Long
            5 -> requestId = value as String
            6 -> syncKnowledgeConfig = value as SyncKnowledgeConfigDTO
            7 -> keywords = value as List<String>
            8 -> deviceId = value as Long
        }
    }
}
