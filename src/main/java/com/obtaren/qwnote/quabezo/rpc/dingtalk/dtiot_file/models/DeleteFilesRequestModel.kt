/*
 * Holds the arguments for deleting an account's files by id, with a request id and an integer
 * state value. decode sets each field from the value at its matching index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 删除文件入参
 */
class DeleteFilesRequestModel : Decodable {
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
     * 要删除的文件ID列表
     */
    @FieldIndex(3)
    var fileIds: List<String>? = null

    /**
     * requestId
     */
    @FieldIndex(4)
    var requestId: String? = null

    /**
     * 文件设备状态
     */
    @FieldIndex(5)
    var state: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> fileIds = value as List<String>
            4 -> requestId = value as String
            // state is taken as an Int, and a null value makes this non-null cast throw.
            5 -> state = value as Int
        }
    }
}
