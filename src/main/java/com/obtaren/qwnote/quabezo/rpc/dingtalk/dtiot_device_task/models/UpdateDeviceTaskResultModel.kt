/*
 * Decoded result with no fields, whose decode discards every value it receives.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable

class UpdateDeviceTaskResultModel : Decodable {
        override fun decode(idx: Int, value: Any?) {
        }
}
