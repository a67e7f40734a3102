/*
 * Carries the result of a batch move into a group: the count of files moved, set by decode at
 * index 1; other indices are ignored.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 批量移动文件至分组出参
 */
class BatchUpdateFileToGroupResultModel : Decodable {

    /**
     * 成功移动的数量
     */
    @FieldIndex(1)
    var successCount: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> successCount = value as Int
        }
    }
}
