/*
 * Holds the fields of a request to create an upgrade task for a device, with a force flag, a
 * target version string and an attribute map; decode sets each field by its @FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateUpgradeVersionTaskRequestModel: Decodable {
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
    var forceUpgrade: Boolean? = null

    @FieldIndex(6)
    @JvmField
    var upgradeVersion: String? = null

    @FieldIndex(7)
    @JvmField
    var attributes: Map<String, String>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> requestId = value as String
            4 -> deviceId = value as Long
            // The flag must arrive as a non-null Boolean or the cast throws; indices beyond 7 are
            // ignored.
            5 -> forceUpgrade = value as Boolean
            6 -> upgradeVersion = value as String
            7 -> attributes = value as Map<String, String>
        }
    }
}
