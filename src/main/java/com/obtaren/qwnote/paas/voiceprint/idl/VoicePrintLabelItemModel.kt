/*
 * Holds one voice-print label record that is filled field by field. The decoder passes decode a
 * numeric index and a raw value, and the matching branch stores that value in the property whose
 * FieldIndex has the same number. Indexes outside 1 to 13 are ignored. Fields that never arrive
 * keep their defaults: null, or 0 for dimension and expiresAtMs.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

class VoicePrintLabelItemModel : Decodable {
    @FieldIndex(1)
     @JvmField var labelKey: String? = null
    @FieldIndex(2)
     @JvmField var requestId: String? = null
    @FieldIndex(3)
     @JvmField var labeledUid: String? = null
    @FieldIndex(4)
     @JvmField var labeledNick: String? = null
    @FieldIndex(5)
     @JvmField var isCustom: Boolean? = null
    @FieldIndex(6)
     @JvmField var status: String? = null
    @FieldIndex(7)
     @JvmField var version: String? = null
    @FieldIndex(8)
     @JvmField var dimension: Int = 0
    @FieldIndex(9)
     @JvmField var vector: MutableList<Double>? = null
    @FieldIndex(10)
     @JvmField var expiresAtMs: Long = 0
    @FieldIndex(11)
     @JvmField var pendingRequestId: String? = null
    @FieldIndex(12)
     @JvmField var pendingStatus: String? = null
    @FieldIndex(13)
     @JvmField var operation: String? = null

    override fun decode(field: Int, data: Any?) {
        when (field) {
            1 -> labelKey = data as String?
            2 -> requestId = data as String?
            3 -> labeledUid = data as String?
            4 -> labeledNick = data as String?
            5 -> isCustom = data as Boolean?
            6 -> status = data as String?
            7 -> version = data as String?
            8 -> dimension = data as Int
            9 -> {
                // The cast checks only that the value is a list or null, not its element types, so
                // a non-Double element fails only when it is read.
                @Suppress("UNCHECKED_CAST")
                vector = data as MutableList<Double>?
            }
            // Both this Long cast and field 8's Int cast are non-nullable, so a null value throws
            // instead of keeping 0.
            10 -> expiresAtMs = data as Long
            11 -> pendingRequestId = data as String?
            12 -> pendingStatus = data as String?
            13 -> operation = data as String?
        }
    }
}
