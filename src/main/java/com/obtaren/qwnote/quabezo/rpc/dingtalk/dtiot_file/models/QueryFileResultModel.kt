/*
 * Wraps one decoded FileDTO stored at field index 1; decode ignores any other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileResultModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var file: FileDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // A null value fails this non-null cast.
                file = value as FileDTO
            }
        }
    }
}
