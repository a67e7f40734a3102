/*
 * Result wrapper holding the list of personal voiceprint items decoded from index 1.
 */
package com.obtaren.qwnote.paas.voiceprint.idl

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 个人声纹查询结果。
 */
class SelfVoicePrintResultModel : Decodable {
    @JvmField
    @FieldIndex(1)
    var itemList: List<SelfVoicePrintItemModel>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // The cast only checks that the value is a List; item types are checked when
                // elements are read.
                @Suppress("UNCHECKED_CAST")
                itemList = value as List<SelfVoicePrintItemModel>?
            }
        }
    }
}
