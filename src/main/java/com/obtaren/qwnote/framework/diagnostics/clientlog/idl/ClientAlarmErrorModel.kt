/*
 * Decodable error payload for a client alarm report: decode assigns the value for each field index
 * to the matching field and ignores unknown indexes.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class ClientAlarmErrorModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var code: Int = 0

    @JvmField
    @FieldIndex(2)
    var desc: String? = null

    @JvmField
    @FieldIndex(3)
    var time: Long = 0

    @JvmField
    @FieldIndex(4)
    var extra: Map<String, String>? = null

    override fun decode(index: Int, value: Any?) {
        when (index) {
            // Any Number subtype is accepted and converted, but code and time need a non-null
            // value.
            1 -> code = (value as Number).toInt()
            2 -> desc = value as String?
            3 -> time = (value as Number).toLong()
            4 -> extra = value as Map<String, String>?
        }
    }
}
