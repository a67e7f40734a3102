/*
 * Carries the files a delete call removed, as a list of FileDTO that decode sets at index 1; other
 * indices change nothing.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 删除文件出参
 */
class DeleteFilesResultModel : Decodable {
    /**
     * 已删除的文件列表
     */
    @FieldIndex(1)
    var filesDeleted: List<FileDTO>? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> filesDeleted = value as List<FileDTO>
        }
    }
}
