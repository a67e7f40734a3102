/*
 * Decodable model with one optional string, resourceUrl, at index 1. Other indices are ignored.
 */
package com.obtaren.qwnote.rpc.upload

import app.codec.Decodable
import app.codec.FieldIndex

class CommitCommonFileResultModel : Decodable {
    @FieldIndex(1)
    var resourceUrl: String? = null

    override fun decode(index: Int, value: Any?) {
        when (index) {
            1 -> resourceUrl = value as String?
        }
    }
}
