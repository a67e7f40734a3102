/*
 * Decoded version-upgrade task: a DeviceTaskDTO and the package download URL, stored by decode
 * from fields 1 and 2.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpgradeVersionTaskDTO : Decodable {
    /**
     * 设备任务
     */
        @FieldIndex(1)
        var deviceTask: DeviceTaskDTO? = null

    /**
     * 升级包下载地址
     */
        @FieldIndex(2)
        var packageDownloadUrl: String? = null

    /**
     * Other indexes are ignored, and the URL is kept as a raw string without being parsed.
     */
    override fun decode(idx: Int, value: Any?) {
        when(idx){
               1 -> deviceTask = value as DeviceTaskDTO
               2 -> packageDownloadUrl = value as String
                 }
        }
}
