/*
 * Carries the parameters for a download-info query on one file, stored field by field through
 * decode.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileDownloadInfoRequestModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var accountType: Int? = null

    @JvmField
    @FieldIndex(2)
    var accountId: String? = null

    @JvmField
    @FieldIndex(3)
    var fileId: String? = null

    @JvmField
    @FieldIndex(4)
    var requestId: String? = null

    @JvmField
    @FieldIndex(5)
    var format: String? = null

    /**
     * Every case casts to a non-null type before assigning, so decode can set a field but never
     * reset it to null. Indices other than 1 to 5 are ignored.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                accountType = value as Int
            }
            2 -> {
                accountId = value as String
            }
            3 -> {
                fileId = value as String
            }
            4 -> {
                requestId = value as String
            }
            5 -> {
                format = value as String
            }
        }
    }
}
