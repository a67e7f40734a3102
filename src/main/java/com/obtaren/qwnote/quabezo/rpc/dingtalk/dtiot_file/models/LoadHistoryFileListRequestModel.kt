/*
 * Carries the parameters of a history file listing request as fields numbered 1 to 8. decode
 * stores each value under its field number and skips unknown numbers.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class LoadHistoryFileListRequestModel: Decodable {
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
    var pageSize: Int? = null

    @JvmField
    @FieldIndex(5)
    var cursor: Long? = null

    @JvmField
    @FieldIndex(6)
    var deviceId: Long? = null

    @JvmField
    @FieldIndex(7)
    var excludeDeviceId: List<Long>? = null

    /**
     * Unlike the other fields this one is non-null, so it reads false when decode is never called
     * with index 8.
     */
    @JvmField
    @FieldIndex(8)
    var excludeMinutes: Boolean = false

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // A null or wrongly typed value makes this cast throw, since the target type is
                // non-null; the same holds for every case below.
                accountType = value as Int
            }
            2 -> {
                accountId = value as String
            }
            3 -> {
                requestId = value as String
            }
            4 -> {
                pageSize = value as Int
            }
            5 -> {
                cursor = value as Long
            }
            6 -> {
                deviceId = value as Long
            }
            7 -> {
                excludeDeviceId = value as List<Long>
            }
            8 -> {
                excludeMinutes = value as Boolean
            }
        }
    }
}
