/*
 * Carries the group made by a create-group call: decode stores the FileGroupDTO given at index 1
 * and ignores any other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 新建文件分组出参
 */
class CreateFileGroupResultModel : Decodable {
    /**
     * 新建的分组
     */
    @FieldIndex(1)
    var group: FileGroupDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> group = value as FileGroupDTO
        }
    }
}
