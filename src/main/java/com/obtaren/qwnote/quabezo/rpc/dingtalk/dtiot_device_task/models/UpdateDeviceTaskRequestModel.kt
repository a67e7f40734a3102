/*
 * Decoded request to update a device task. It names the task and the account and carries the new
 * state and state code, two string maps of extra values, a request id and a timestamp. decode
 * writes each value into the property with the same @FieldIndex.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateDeviceTaskRequestModel : Decodable {
    /**
     * 任务id
     */
        @FieldIndex(1)
        var taskId: String? = null

    /**
     * 用户类型
     */
        @FieldIndex(2)
        var accountType: Int? = null

    /**
     * 账号 ID
     */
        @FieldIndex(3)
        var accountId: String? = null

    /**
     * 状态
     */
        @FieldIndex(4)
        var state: Int? = null

    /**
     * 状态信息
     */
        @FieldIndex(5)
        var stateCode: Int? = null

    /**
     * 修改更新参数
     */
        @FieldIndex(6)
        var updateParams: kotlin.collections.Map<String, String>? = null

    /**
     * 请求 ID
     */
        @FieldIndex(7)
        var requestId: String? = null

    /**
     * 时间戳
     */
        @FieldIndex(8)
        var timestamp: Long? = null

    /**
     * 附加参数
     */
        @FieldIndex(9)
        var attributes: kotlin.collections.Map<String, String>? = null

        /**
         * Only indexes 1 to 9 are handled, and any other index leaves the object unchanged. Values
         * must already have the exact boxed type, so a Long where an Int is expected fails.
         */
        override fun decode(idx: Int, value: Any?) {
                                when(idx){
                                        1 -> taskId = value as String
                                        2 -> accountType = value as Int
                                        3 -> accountId = value as String
                                        4 -> state = value as Int
                                        5 -> stateCode = value as Int
                                        // The Map casts check only the Map type, so keys or values
                                        // that are not Strings surface only when entries are read.
                                        6 -> updateParams = value as kotlin.collections.Map<String , String>
                                        7 -> requestId = value as String
                                        8 -> timestamp = value as Long
                                        9 -> attributes = value as kotlin.collections.Map<String, String>

                }
}
}
