/*
 * Names the user a voice-print label targets, filled through decode by field index; unknown
 * indexes are ignored.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import com.alibaba.fastjson.annotation.JSONField
import com.alibaba.fastjson.serializer.SerializerFeature
import app.codec.Decodable
import app.codec.FieldIndex

class VoicePrintLabelTargetModel : Decodable {
    /**
     * WriteMapNullValue makes fastjson write labeledUid even when it is null.
     */
    @JSONField(serialzeFeatures = [SerializerFeature.WriteMapNullValue])
    @FieldIndex(1)
    @JvmField
    var labeledUid: String? = null

    @FieldIndex(2)
    @JvmField
    var labeledNick: String? = null

    /**
     * Defaults to false; a null value for field 3 throws at the non-nullable cast.
     */
    @FieldIndex(3)
    @JvmField
    var isCustom: Boolean = false

    override fun decode(field: Int, data: Any?) {
        when (field) {
            1 -> labeledUid = data as String?
            2 -> labeledNick = data as String?
            3 -> isCustom = data as Boolean
        }
    }
}
