/*
 * Describes one file group: its id, owner account, name, creator, parent id and parent path,
 * keywords and knowledge-base sync settings. It is the element type of the create-group and
 * delete-groups results. decode fills it field by field from indices 1 to 9.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 文件分组信息
 */
class FileGroupDTO : Decodable {

    /**
     * 分组Id
     */
    @FieldIndex(1)
    var groupId: Long? = null

    /**
     * accountType
     */
    @FieldIndex(2)
    var accountType: Int? = null

    /**
     * accountId
     */
    @FieldIndex(3)
    var accountId: String? = null

    /**
     * 分组名称
     */
    @FieldIndex(4)
    var groupName: String? = null

    /**
     * 父分组Id
     */
    @FieldIndex(5)
    var parentGroupId: Long? = null

    /**
     * 分组的创建人
     */
    @FieldIndex(6)
    var creatorUid: Long? = null

    /**
     * 父分组路径
     */
    @FieldIndex(7)
    var parentGroupPath: String? = null

    /**
     * 关键词
     */
    @FieldIndex(8)
    var keywords: List<String>? = null

    /**
     * 分组下文件同步到知识库的配置
     */
    @FieldIndex(9)
    var syncKnowledgeConfigDTO: SyncKnowledgeConfigDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> groupId = value as Long
            2 -> accountType = value as Int
            3 -> accountId = value as String
            4 -> groupName = value as String
            5 -> parentGroupId = value as Long
            6 -> creatorUid = value as Long
            7 -> parentGroupPath = value as String
            8 -> keywords = value as List<String>
            // CreateFileGroupRequestModel names this field syncKnowledgeConfig at index 6, but
            // here it is syncKnowledgeConfigDTO at index 9.
            9 -> syncKnowledgeConfigDTO = value as SyncKnowledgeConfigDTO
        }
    }
}
