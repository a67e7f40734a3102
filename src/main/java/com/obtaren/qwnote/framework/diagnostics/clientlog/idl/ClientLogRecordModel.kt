/*
 * Decodable record of one log upload command, pairing commandId and logId with two status strings
 * and an optional log time range. decode maps each field index to its field and skips unknown
 * indexes.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class ClientLogRecordModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var commandId: String? = null

    @JvmField
    @FieldIndex(2)
    var logId: String? = null

    @JvmField
    @FieldIndex(3)
    var status: String? = null

    @JvmField
    @FieldIndex(4)
    var commandStatus: String? = null

    @JvmField
    @FieldIndex(5)
    var logStartTimeMs: Long? = null

    @JvmField
    @FieldIndex(6)
    var logEndTimeMs: Long? = null

    override fun decode(index: Int, value: Any?) {
        when (index) {
            1 -> commandId = value as String?
            2 -> logId = value as String?
            3 -> status = value as String?
            4 -> commandStatus = value as String?
            5 -> logStartTimeMs = (value as Number?)?.toLong()
            6 -> logEndTimeMs = (value as Number?)?.toLong()
        }
    }
}
