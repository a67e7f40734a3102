/*
 * Decoded result with no fields, whose decode ignores all input.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable

class UpdateRecordTaskResultModel : Decodable {
        override fun decode(idx: Int, value: Any?) {
        }
}
