/*
 * Holds the decoded result of a file listing call; decode maps each field number to the property
 * carrying the same @FieldIndex and ignores numbers it does not know.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class ListNewFileListResultModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var fileList: List<FileDTO>? = null

    @JvmField
    @FieldIndex(2)
    var syncFileVersion: String? = null

    @JvmField
    @FieldIndex(3)
    var hasMore: Boolean? = null

    @JvmField
    @FieldIndex(4)
    var totalCount: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // Only the List itself is type-checked here; elements are cast to FileDTO when
                // they are read.
                fileList = value as List<FileDTO>
            }
            2 -> {
                syncFileVersion = value as String
            }
            3 -> {
                hasMore = value as Boolean
            }
            4 -> {
                totalCount = value as Int
            }
        }
    }
}
