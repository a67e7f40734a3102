/*
 * Decoded minutes-generation task: decode receives each field's index and value and stores it in
 * the matching property, and fields never sent stay null.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.MinutesDTO

class GenerateMinutesTaskDTO : Decodable {
    /**
     * 任务信息
     */
        @FieldIndex(1)
        var deviceTask: DeviceTaskDTO? = null

    /**
     * 会议信息
     */
        @FieldIndex(2)
        var minutes: List<MinutesDTO>? = null

    /**
     * 是否异步
     */
    @FieldIndex(3)
    var async:Boolean? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx){
                1 -> deviceTask = value as DeviceTaskDTO
                // This cast checks only that the value is a List, so element types are not checked
                // until the elements are read.
                2 -> minutes = value as List<MinutesDTO>
                3 -> async = value as Boolean
                    }
    }

    }
