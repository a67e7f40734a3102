/*
 * Holds the fields of a request to start a minutes-generation task for a device, including file
 * ids and a string attribute map; decode routes each indexed value to its field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateGenerateMinutesTaskRequestModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var accountType: Int? = null

    @FieldIndex(2)
    @JvmField
    var accountId: String? = null

    @FieldIndex(3)
    @JvmField
    var fileIds: List<String>? = null

    @FieldIndex(4)
    @JvmField
    var requestId: String? = null

    @FieldIndex(5)
    @JvmField
    var deviceId: Long? = null

    @FieldIndex(6)
    @JvmField
    var attributes: Map<String, String>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            // The list and map casts are unchecked at runtime, so only the container type is
            // verified, not the element, key or value types.
            3 -> fileIds = value as List<String>
            4 -> requestId = value as String
            5 -> deviceId = value as Long
            6 -> attributes = value as Map<String, String>
        }
    }
}
