/*
 * Holds the fields of a request to change one setting, keyed by account and belonging ids plus a
 * setting key and value; decode sets each field from the index that matches its @FieldIndex tag.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateDeviceSettingRequestModel: Decodable{
    @FieldIndex(1)
    @JvmField
    var accountType: Int? = null

    @FieldIndex(2)
    @JvmField
    var accountId: String? = null

    @FieldIndex(3)
    @JvmField
    var belongingType: Int? = null

    @FieldIndex(4)
    @JvmField
    var belongingId: String? = null

    @FieldIndex(5)
    @JvmField
    var settingKey: String? = null

    @FieldIndex(6)
    @JvmField
    var settingValue: String? = null

    @FieldIndex(7)
    @JvmField
    var requestId: String? = null

    /**
     * Every branch casts to a non-null type, so a null value throws; indices other than 1 to 7 are
     * skipped.
     */
    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> belongingType = value as Int
            4 -> belongingId = value as String
            5 -> settingKey = value as String
            6 -> settingValue = value as String
            7 -> requestId = value as String
        }
    }
}
