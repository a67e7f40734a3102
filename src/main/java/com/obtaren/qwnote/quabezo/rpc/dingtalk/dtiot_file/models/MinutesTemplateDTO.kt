/*
 * Describes a template entry with five text fields and an integer rank, each filled by decode
 * according to its @FieldIndex number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class MinutesTemplateDTO: Decodable {
    @JvmField
    @FieldIndex(1)
    var templateId: String? = null

    @JvmField
    @FieldIndex(2)
    var title: String? = null

    @JvmField
    @FieldIndex(3)
    var description: String? = null

    @JvmField
    @FieldIndex(4)
    var category: String? = null

    @JvmField
    @FieldIndex(5)
    var iconMediaId: String? = null

    @JvmField
    @FieldIndex(6)
    var recommendRank: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                templateId = value as String
            }
            2 -> {
                title = value as String
            }
            3 -> {
                description = value as String
            }
            4 -> {
                category = value as String
            }
            5 -> {
                iconMediaId = value as String
            }
            6 -> {
                recommendRank = value as Int
            }
        }
    }
}
