/*
 * Request for upload records, by default up to 50 and only those not yet uploaded. decode
 * overrides these defaults by field index.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class ListUploadRecordsRequestModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var limit: Int = 50

    @JvmField
    @FieldIndex(2)
    var onlyNotUploaded: Boolean = true

    override fun decode(index: Int, value: Any?) {
        when (index) {
            1 -> limit = (value as Number).toInt()
            2 -> onlyNotUploaded = value as Boolean
        }
    }
}
