/*
 * Request that marks a log upload as finished, identified by its command and log ids. decode maps
 * indexes 1 and 2 and ignores the others.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class UploadLogDoneRequestModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var commandId: String? = null

    @JvmField
    @FieldIndex(2)
    var logId: String? = null

    override fun decode(index: Int, value: Any?) {
        when (index) {
            1 -> commandId = value as String?
            2 -> logId = value as String?
        }
    }
}
