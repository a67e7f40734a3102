/*
 * Carries three request parameters, accountType, accountId and fileId, set through decode under
 * their @FieldIndex numbers.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileRequestModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var accountType: Int? = null

    @JvmField
    @FieldIndex(2)
    var accountId: String? = null

    @JvmField
    @FieldIndex(3)
    var fileId: String? = null

    /**
     * Any index other than 1 to 3 leaves the object unchanged.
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
        }
    }
}
