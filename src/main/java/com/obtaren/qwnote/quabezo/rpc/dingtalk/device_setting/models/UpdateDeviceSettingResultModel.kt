/*
 * An update result with no fields; decode ignores every index and value.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models

import app.codec.Decodable

class UpdateDeviceSettingResultModel: Decodable{
    override fun decode(idx: Int, value: Any?) {

    }
}
