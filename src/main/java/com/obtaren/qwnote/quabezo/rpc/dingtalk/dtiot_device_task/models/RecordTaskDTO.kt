/*
 * Decoded recording task that combines a DeviceTaskDTO with a keep-alive period, a real-time
 * transcription flag and a location; decode fills each from its numbered field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class RecordTaskDTO : Decodable {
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
     * 是否启用实时转写
     */
        @FieldIndex(3)
        var realTimeAsr: Boolean? = null

    /**
     * 地点
     */
        @FieldIndex(4)
        var location: LocationDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx){
                1 -> deviceTask = value as DeviceTaskDTO
                // The period must arrive as a boxed Long, so an Int fails this cast.
                2 -> keepAlivePeriodSecond = value as Long
                3 -> realTimeAsr = value as Boolean
                // The nested object must already be decoded into a LocationDTO before it is passed
                // here.
                4 -> location = value as LocationDTO
                    }
        }
}
