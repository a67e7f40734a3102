/*
 * Holds the arguments for moving a batch of files into one group: account, file ids, target group
 * id and request id. decode sets each field from the value whose index matches its @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 批量移动文件至分组入参
 */
class BatchUpdateFileToGroupRequestModel : Decodable {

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
     * fileId列表
     */
    @FieldIndex(3)
    var fileIds: List<String>? = null

    /**
     * 分组Id
     */
    @FieldIndex(4)
    var groupId: Long? = null

    /**
     * requestId
     */
    @FieldIndex(5)
    var requestId: String? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            // The cast checks only that the value is a List, not that its elements are Strings.
            3 -> fileIds = value as List<String>
            4 -> groupId = value as Long
            5 -> requestId = value as String
        }
    }
}
