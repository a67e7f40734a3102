/*
 * Holds the decoded result of a history file listing. It matches the new-file-list result field
 * for field and adds nextCursor at index 5.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class LoadHistoryFileListResultModel: Decodable {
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

    @JvmField
    @FieldIndex(5)
    var nextCursor: Long? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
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
            5 -> {
                // The cursor is a Long here, so a String value at index 5 fails this cast.
                nextCursor = value as Long
            }
        }
    }
}
