/*
 * Carries four request parameters, accountType, accountId, requestId and deviceId, each stored by
 * decode under its @FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileGroupListRequestModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var accountType: Int? = null

    @JvmField
    @FieldIndex(2)
    var accountId: String? = null

    @JvmField
    @FieldIndex(3)
    var requestId: String? = null

    @JvmField
    @FieldIndex(4)
    var deviceId: Long? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                accountType = value as Int
            }
            2 -> {
                accountId = value as String
            }
            3 -> {
                requestId = value as String
            }
            4 -> {
                // deviceId must arrive as a Long. An Int value fails this cast, even a small one,
                // because a boxed Int is not a Long.
                deviceId = value as Long
            }
        }
    }
}
