/*
 * Wraps the setting list of a query result; decode fills it from index 1 and ignores any other
 * index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryDeviceSettingResultModel: Decodable{
    @FieldIndex(1)
    @JvmField
    var settingList: List<SettingDTO>? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> settingList = value as List<SettingDTO>
        }
    }
}
