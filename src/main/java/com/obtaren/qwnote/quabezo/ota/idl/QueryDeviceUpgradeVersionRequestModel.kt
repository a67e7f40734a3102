/*
 * Decoded request for an upgrade-version query, carrying account, device, request id and current
 * firmware version, set by field index.
 */
package com.obtaren.qwnote.quabezo.ota.idl

import app.codec.Decodable
import app.codec.FieldIndex

class QueryDeviceUpgradeVersionRequestModel : Decodable {
    @FieldIndex(1)
    var accountType: Int? = null
    @FieldIndex(2)
    var accountId: String? = null
    @FieldIndex(3)
    var deviceId: Long? = null
    @FieldIndex(4)
    var requestId: String? = null
    @FieldIndex(5)
    var currentFirmwareVersion: String? = null

    /**
     * Each cast is non-null, so a null value or, for example, an Int sent for deviceId (index 3
     * expects Long) throws.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> deviceId = value as Long
            4 -> requestId = value as String
            5 -> currentFirmwareVersion = value as String
        }
    }
}
