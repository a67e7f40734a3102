/*
 * Wraps the list of label items; decode stores field 1's list without checking element types, so a
 * mismatch surfaces only on read.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

class VoicePrintLabelsResultModel : Decodable {
   @FieldIndex(1)
    @JvmField var itemList: MutableList<VoicePrintLabelItemModel>? = null
   override fun decode(field: Int, data: Any?) {
       when (field) {
           1 -> {
             @Suppress("UNCHECKED_CAST")
              itemList = data as MutableList<VoicePrintLabelItemModel>?
           }
       }
   }
}
