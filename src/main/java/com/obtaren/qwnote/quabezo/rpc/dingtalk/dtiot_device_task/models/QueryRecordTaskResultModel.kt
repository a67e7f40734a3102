/*
 * Decoded result of a recording-task query, wrapping one RecordTaskDTO that decode stores from
 * field 1.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryRecordTaskResultModel : Decodable {
    /**
     * 录音任务
     */

        @FieldIndex(1)
        var recordTask: RecordTaskDTO? = null

        /**
         * Other indexes are ignored, and recordTask stays null when field 1 is absent.
         */
        override fun decode(idx: Int, value: Any?) {
                when (idx) {
                        1 -> recordTask = value as RecordTaskDTO
                                                        }
                                }

}
