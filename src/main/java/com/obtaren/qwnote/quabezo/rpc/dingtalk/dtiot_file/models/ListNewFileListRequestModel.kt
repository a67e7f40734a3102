/*
 * Holds the arguments for fetching the list of new files for an account and device, with a page
 * size and a sync-version string. decode sets the fields by index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 获取新文件列表入参
 */
class ListNewFileListRequestModel : Decodable {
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
     * requestId
     */
    @FieldIndex(3)
    var requestId: String? = null


    /**
     * pageSize
     */
    @FieldIndex(4)
    var pageSize: Int? = null

    /**
     * deviceId
     */
    @FieldIndex(5)
    var deviceId: Long? = null

    /**
     * 同步文件状态信息
     */
    @FieldIndex(6)
    var syncFileVersion: String? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> requestId = value as String
            // pageSize is stored unchecked, so zero or negative values pass through decode
            // unchanged.
            4 -> pageSize = value as Int
            5 -> deviceId = value as Long
            // syncFileVersion is stored as given, and decode neither parses nor checks the string.
            6 -> syncFileVersion = value as String

        }
    }
}
