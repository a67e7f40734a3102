/*
 * Reply to an alarm report, saying whether it was accepted, giving the report id, and saying
 * whether it was throttled or treated as a duplicate. decode sets each field by index.
 */
package com.obtaren.qwnote.framework.diagnostics.clientlog.idl

import app.codec.Decodable
import app.codec.FieldIndex

internal class ReportClientAlarmResultModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var accepted: Boolean = false

    @JvmField
    @FieldIndex(2)
    var reportId: String? = null

    @JvmField
    @FieldIndex(3)
    var throttled: Boolean = false

    @JvmField
    @FieldIndex(4)
    var duplicated: Boolean = false

    override fun decode(index: Int, value: Any?) {
        when (index) {
            1 -> accepted = value as Boolean
            2 -> reportId = value as String?
            3 -> throttled = value as Boolean
            4 -> duplicated = value as Boolean
        }
    }
}
