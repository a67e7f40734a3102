/*
 * Wraps the upload task of a result; decode fills it from index 1 and ignores all other indices.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateUploadFileTaskResultModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var uploadFileTask: UploadFileTaskDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> uploadFileTask = value as UploadFileTaskDTO
        }
    }
}
