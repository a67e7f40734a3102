/*
 * Wraps a single decoded firmware upgrade record as the result of an upgrade-version query.
 */
package com.obtaren.qwnote.quabezo.ota.idl

import app.codec.Decodable
import app.codec.FieldIndex

class QueryDeviceUpgradeVersionResultModel : Decodable {
    @FieldIndex(1)
    var firmwareUpgradeVersionModel: FirmwareUpgradeVersionModel? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            // The nullable cast accepts null here, leaving the model unset.
            1 -> firmwareUpgradeVersionModel = value as FirmwareUpgradeVersionModel?
        }
    }
}
