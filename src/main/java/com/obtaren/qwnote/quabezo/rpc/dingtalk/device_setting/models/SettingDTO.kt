/*
 * Carries one setting entry with owner and creator ids plus a key and value, all strings except
 * the two type codes; decode assigns each of seven fields by the same number as its @FieldIndex
 * tag.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models

import app.codec.Decodable
import app.codec.FieldIndex

class SettingDTO : Decodable {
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
    var creatorUid: String? = null

    @FieldIndex(6)
    @JvmField
    var settingKey: String? = null

    @FieldIndex(7)
    @JvmField
    var settingValue: String? = null

    /**
     * A null or differently typed value makes the matching cast throw, and indices outside 1 to 7
     * change nothing.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> belongingType = value as Int
            4 -> belongingId = value as String
            5 -> creatorUid = value as String
            6 -> settingKey = value as String
            7 -> settingValue = value as String
        }
    }
}
