/*
 * Carries the parameters of a file recovery request: accountType, accountId, the list of fileIds
 * and a requestId, each set by decode by field number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class RecoverFilesRequestModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var accountType: Int? = null

    @JvmField
    @FieldIndex(2)
    var accountId: String? = null

    @JvmField
    @FieldIndex(3)
    var fileIds: List<String>? = null

    @JvmField
    @FieldIndex(4)
    var requestId: String? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                accountType = value as Int
            }
            2 -> {
                accountId = value as String
            }
            3 -> {
                // Only the List type is checked; String elements are cast when they are read.
                fileIds = value as List<String>
            }
            4 -> {
                requestId = value as String
            }
        }
    }
}
