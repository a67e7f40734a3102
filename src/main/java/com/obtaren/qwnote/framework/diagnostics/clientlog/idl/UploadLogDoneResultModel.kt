/*
 * Reply to the upload-done call, echoing the commandId and whether the command is now closed.
 * closed stays false unless index 2 arrives.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class UploadLogDoneResultModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var commandId: String? = null

    @JvmField
    @FieldIndex(2)
    var closed: Boolean = false

    override fun decode(index: Int, value: Any?) {
        when (index) {
            1 -> commandId = value as String?
            2 -> closed = value as Boolean
        }
    }
}
