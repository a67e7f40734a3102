/*
 * Wraps the sync-file task of a result; decode fills it from index 1 and ignores any other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateSyncFileTaskResultModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var syncFileTask: SyncFileTaskDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> syncFileTask = value as SyncFileTaskDTO
        }
    }
}
