/*
 * Describes one device task with its id, owner, device, type, state and state code, start, update
 * and end times, a card instance id and an attribute map; decode assigns each of the twelve
 * indexed values to the field with the same @FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class DeviceTaskDTO: Decodable {
    @FieldIndex(1)
    @JvmField
    var taskId: String? = null

    @FieldIndex(2)
    @JvmField
    var accountType: Int? = null

    @FieldIndex(3)
    @JvmField
    var accountId: String? = null

    @FieldIndex(4)
    @JvmField
    var deviceId: Long? = null

    @FieldIndex(5)
    @JvmField
    var taskType: Int? = null

    @FieldIndex(6)
    @JvmField
    var state: Int? = null

    @FieldIndex(7)
    @JvmField
    var stateCode: Int? = null

    @FieldIndex(8)
    @JvmField
    var startTime: Long? = null

    @FieldIndex(9)
    @JvmField
    var updateTime: Long? = null

    @FieldIndex(10)
    @JvmField
    var endTime: Long? = null

    @FieldIndex(11)
    @JvmField
    var cardInstanceId: Long? = null

    @FieldIndex(12)
    @JvmField
    var attributes: Map<String, String>? = null

    /**
     * Every field is nullable but every cast is to a non-null type, so decode never stores null
     * and throws instead when given one.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> taskId = value as String
            2 -> accountType = value as Int
            3 -> accountId = value as String
            4 -> deviceId = value as Long
            5 -> taskType = value as Int
            6 -> state = value as Int
            7 -> stateCode = value as Int
            8 -> startTime = value as Long
            9 -> updateTime = value as Long
            10 -> endTime = value as Long
            11 -> cardInstanceId = value as Long
            // The map cast checks only that the value is a Map, not its key or value types.
            12 -> attributes = value as Map<String, String>
        }
    }
}
