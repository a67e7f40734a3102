/*
 * Holds one page of a paged file query: the files, a String nextCursor, a hasMore flag and a total
 * count, each set by decode by field number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileListResultModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var fileList: List<FileDTO>? = null

    @JvmField
    @FieldIndex(2)
    var nextCursor: String? = null

    @JvmField
    @FieldIndex(3)
    var hasMore: Boolean? = null

    @JvmField
    @FieldIndex(4)
    var totalCount: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                fileList = value as List<FileDTO>
            }
            2 -> {
                // nextCursor is a String, the same type as the cursor field of the list request.
                nextCursor = value as String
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
