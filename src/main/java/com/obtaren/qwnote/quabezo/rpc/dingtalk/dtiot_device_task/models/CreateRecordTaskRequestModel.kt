/*
 * Holds the fields of a request to create a record task for a device, with start time, state,
 * state code, timestamp, attribute map and fid; decode sets each from the matching @FieldIndex
 * number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateRecordTaskRequestModel: Decodable {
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
    var startTime: Long? = null

    @FieldIndex(6)
    @JvmField
    var state: Int? = null

    @FieldIndex(7)
    @JvmField
    var timestamp: Long? = null

    @FieldIndex(8)
    @JvmField
    var stateCode: Int? = null

    @FieldIndex(9)
    @JvmField
    var attributes: Map<String, String>? = null

    @FieldIndex(10)
    @JvmField
    var fid: Long? = null

    /**
     * Indices 1 to 10 map in tag order and others are ignored; a null at any index throws on the
     * non-null cast.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> deviceId = value as Long
            4 -> requestId = value as String
            5 -> startTime = value as Long
            6 -> state = value as Int
            7 -> timestamp = value as Long
            8 -> stateCode = value as Int
            // Only the map itself is type-checked here; its key and value types are not.
            9 -> attributes = value as Map<String, String>
            10 -> fid = value as Long
        }
    }
}
