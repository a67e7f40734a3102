/*
 * Holds the fields of a device setting query, each tagged with a @FieldIndex number, and fills
 * them one at a time through decode, which maps the same numbers to the same fields.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryDeviceSettingRequestModel: Decodable{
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
    var settingKeys: List<String>? = null

    @FieldIndex(5)
    @JvmField
    var requestId: String? = null

    /**
     * Indices other than 1 to 5 are ignored, and a null value makes any of these non-null casts
     * throw.
     */
    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> deviceId = value as Long
            4 -> settingKeys = value as List<String>
            5 -> requestId = value as String
        }
    }
}
