/*
 * Carries the file returned by a create-file call: decode stores the FileDTO at index 1 and
 * ignores other indices.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 新建文件的出参
 */
class CreateFileResultModel : Decodable {
    /**
     * 文件信息
     */
    @FieldIndex(1)
    var file: FileDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> file = value as FileDTO
        }
    }
}
