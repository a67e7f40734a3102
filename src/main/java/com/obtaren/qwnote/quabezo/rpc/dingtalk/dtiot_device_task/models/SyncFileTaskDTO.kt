/*
 * Decoded file-sync task: a DeviceTaskDTO plus a keep-alive period, set by decode from fields 1
 * and 2.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class SyncFileTaskDTO : Decodable {
    /**
     * 设备任务
     */

        @FieldIndex(1)
        var deviceTask: DeviceTaskDTO? = null
    /**
     * 保活周期，单位秒
     */
    @FieldIndex(2)
    var keepAlivePeriodSecond: Long? = null

    /**
     * Unknown indexes are ignored, and a null value for either known index fails its non-null
     * cast.
     */
    override fun decode(idx: Int, value: Any?) {
        when(idx){
                1 -> deviceTask = value as DeviceTaskDTO
                2 -> keepAlivePeriodSecond = value as Long
                    }
        }
}
