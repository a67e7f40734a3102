/*
 * Holds the fields of a request to create an upload task for a device, with file ids and an
 * attribute map; decode assigns each indexed value to its field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateUploadFileTaskRequestModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var accountType: Int? = null

    @FieldIndex(2)
    @JvmField
    var accountId: String? = null

    @FieldIndex(3)
    @JvmField
    var deviceId: Long? = null

    @FieldIndex(4)
    @JvmField
    var requestId: String? = null

    @FieldIndex(5)
    @JvmField
    var fileIds: List<String>? = null

    @FieldIndex(6)
    @JvmField
    var attributes: Map<String, String>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> deviceId = value as Long
            4 -> requestId = value as String
            // Unlike indices 1 to 4, the list and map casts are nullable, so a null value clears
            // the field instead of throwing.
            5 -> fileIds = value as List<String>?
            6 -> attributes = value as Map<String, String>?
        }
    }
}
