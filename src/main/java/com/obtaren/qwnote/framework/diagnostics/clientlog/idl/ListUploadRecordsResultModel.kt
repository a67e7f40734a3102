/*
 * Response holding the listed upload records: only index 1 is decoded, and records stays null when
 * it is absent.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class ListUploadRecordsResultModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var records: List<ClientLogRecordModel>? = null

    override fun decode(index: Int, value: Any?) {
        if (index == 1) {
            records = value as List<ClientLogRecordModel>?
        }
    }
}
