/*
 * Holds the fields of a request to create a file-sync task for a device, with file names, a string
 * attribute map, a timestamp and durations keyed by string; decode assigns each indexed value to
 * its field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateSyncFileTaskRequestModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var accountType: Int? = null

    @FieldIndex(2)
    @JvmField
    var accountId: String? = null

    @FieldIndex(3)
    @JvmField
    var requestId: String? = null

    @FieldIndex(4)
    @JvmField
    var deviceId: Long? = null

    @FieldIndex(5)
    @JvmField
    var fileNames: List<String>? = null

    @FieldIndex(6)
    @JvmField
    var attributes: Map<String, String>? = null

    @FieldIndex(7)
    @JvmField
    var timestamp: Long? = null

    @FieldIndex(8)
    @JvmField
    var fileDurations: Map<String, Long>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> requestId = value as String
            4 -> deviceId = value as Long
            5 -> fileNames = value as List<String>
            6 -> attributes = value as Map<String, String>
            7 -> timestamp = value as Long
            // As with the other generic casts, only the Map type is checked, so Long values are
            // assumed rather than verified.
            8 -> fileDurations = value as Map<String, Long>
        }
    }
}
