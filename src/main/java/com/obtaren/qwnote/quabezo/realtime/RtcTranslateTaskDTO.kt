/*
 * Holds the fields of a realtime translate task response, each marked with a FieldIndex position
 * and null until set.
 */
package com.obtaren.qwnote.quabezo.realtime

import app.codec.Decodable
import app.codec.FieldIndex
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.DeviceTaskDTO

class RtcTranslateTaskDTO : Decodable {
    @FieldIndex(1)
    var deviceTask: DeviceTaskDTO? = null

    @FieldIndex(2)
    var moziConfCreateResultDTO: MoziConfCreateResultDTO? = null

    @FieldIndex(3)
    var rtcTranslateTaskId: Long? = null

    @FieldIndex(4)
    var keepAlivePeriodSecond: Long? = null

    /**
     * decode returns Unit for every index and value and assigns nothing.
     */
    override fun decode(index: Int, value: Any?) = Unit
}
