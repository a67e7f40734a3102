/*
 * Carries the groups a batch delete removed, as a list of FileGroupDTO set by decode at index 1;
 * other indices are ignored.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 删除分组（批量）出参
 */
class DeleteFileGroupsResultModel : Decodable {

    /**
     * 已删除的分组列表
     */
    @FieldIndex(1)
    var groupsDeleted: List<FileGroupDTO>? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> groupsDeleted = value as List<FileGroupDTO>
        }
    }
}
