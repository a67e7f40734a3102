/*
 * Holds the FileDTO list returned for a recovery request, stored by decode from field index 1.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class RecoverFilesResultModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var filesRecovered: List<FileDTO>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                // Elements are cast to FileDTO only when they are read.
                filesRecovered = value as List<FileDTO>
            }
        }
    }
}
