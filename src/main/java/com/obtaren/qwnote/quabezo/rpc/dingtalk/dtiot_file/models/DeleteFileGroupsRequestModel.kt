/*
 * Holds the arguments for deleting several file groups at once, given as a list of group ids with
 * the account and a request id. decode fills the fields by index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 删除分组（批量）入参
 */
class DeleteFileGroupsRequestModel : Decodable {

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
     * 需要被删除的分组Id列表
     */
    @FieldIndex(3)
    var groupIds: List<Long>? = null

    /**
     * requestId
     */
    @FieldIndex(4)
    var requestId: String? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            // This cast does not check the element types.
            3 -> groupIds = value as List<Long>
            4 -> requestId = value as String
        }
    }
}
