/*
 * Carries the parameters of a paged file query in twelve numbered fields: account, group filter,
 * pageSize and cursor, device, state, a startTime/endTime range, a query string and direction.
 * decode stores each value by its number and ignores any other.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileListRequestModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var accountType: Int? = null

    @JvmField
    @FieldIndex(2)
    var accountId: String? = null

    @JvmField
    @FieldIndex(3)
    var fileGroupIds: List<Long>? = null

    @JvmField
    @FieldIndex(4)
    var requestId: String? = null

    @JvmField
    @FieldIndex(5)
    var pageSize: Int? = null

    /**
     * The cursor is a String here, while the history request uses a Long cursor, so a cursor
     * cannot be passed between the two requests unchanged.
     */
    @JvmField
    @FieldIndex(6)
    var cursor: String? = null

    @JvmField
    @FieldIndex(7)
    var deviceId: Long? = null

    @JvmField
    @FieldIndex(8)
    var state: Int? = null

    @JvmField
    @FieldIndex(9)
    var startTime: Long? = null

    @JvmField
    @FieldIndex(10)
    var endTime: Long? = null

    @JvmField
    @FieldIndex(11)
    var query: String? = null

    @JvmField
    @FieldIndex(12)
    var direction: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                accountType = value as Int
            }
            2 -> {
                accountId = value as String
            }
            3 -> {
                // Only the List is checked; Long elements are cast when they are read.
                fileGroupIds = value as List<Long>
            }
            4 -> {
                requestId = value as String
            }
            5 -> {
                pageSize = value as Int
            }
            6 -> {
                cursor = value as String
            }
            7 -> {
                deviceId = value as Long
            }
            8 -> {
                state = value as Int
            }
            9 -> {
                // Both ends of the range are Long, so an Int-typed value at index 9 or 10 fails
                // the cast.
                startTime = value as Long
            }
            10 -> {
                endTime = value as Long
            }
            11 -> {
                query = value as String
            }
            12 -> {
                direction = value as Int
            }
        }
    }
}
