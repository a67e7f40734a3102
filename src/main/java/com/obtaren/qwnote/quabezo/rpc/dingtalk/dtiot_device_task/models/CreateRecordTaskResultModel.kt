/*
 * Wraps the record task of a result; decode sets it from index 1 and throws if that value is null.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateRecordTaskResultModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var recordTask: RecordTaskDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> recordTask = value as RecordTaskDTO
        }
    }
}
