/*
 * Decoded firmware upgrade record: target version, force flag, package size and release note,
 * filled by field index.
 */
package com.obtaren.qwnote.quabezo.ota.idl

import app.codec.Decodable
import app.codec.FieldIndex

class FirmwareUpgradeVersionModel : Decodable {
    @FieldIndex(1)
    var upgradeVersion: String? = null
    @FieldIndex(2)
    var forceUpgrade: Boolean? = null
    @FieldIndex(3)
    var packageSize: Double? = null
    @FieldIndex(4)
    var releaseNote: String? = null

    /**
     * Indices other than 1 to 4 are ignored; a null or wrongly typed value makes the cast throw.
     */
    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> upgradeVersion = value as String
            2 -> forceUpgrade = value as Boolean
            3 -> packageSize = value as Double
            4 -> releaseNote = value as String
        }
    }
}
