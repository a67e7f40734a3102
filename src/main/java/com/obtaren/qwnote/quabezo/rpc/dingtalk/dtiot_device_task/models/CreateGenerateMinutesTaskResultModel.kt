/*
 * Wraps the created minutes task of a result; decode fills it from index 1, where a null or
 * non-GenerateMinutesTaskDTO value makes the cast throw.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class CreateGenerateMinutesTaskResultModel: Decodable {
    @FieldIndex(1)
    @JvmField
    var generateMinutesTask: GenerateMinutesTaskDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> generateMinutesTask = value as GenerateMinutesTaskDTO
        }
    }
}
