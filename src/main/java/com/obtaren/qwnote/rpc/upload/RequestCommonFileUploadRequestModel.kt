/*
 * Decodable model with three optional string fields. decode fills the field whose @FieldIndex
 * matches the index and ignores any other index.
 */
package com.obtaren.qwnote.rpc.upload

import app.codec.Decodable
import app.codec.FieldIndex

class RequestCommonFileUploadRequestModel : Decodable {
    @FieldIndex(1)
    var bizType: String? = null

    @FieldIndex(2)
    var fileName: String? = null

    @FieldIndex(3)
    var extension: String? = null

    override fun decode(index: Int, value: Any?) {
        when (index) {
            // Null is kept. A value that is not a String fails the cast with ClassCastException.
            1 -> bizType = value as String?
            2 -> fileName = value as String?
            3 -> extension = value as String?
        }
    }
}
