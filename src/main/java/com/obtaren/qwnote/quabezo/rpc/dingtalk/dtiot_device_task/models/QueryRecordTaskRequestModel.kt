/*
 * Decoded query for a recording task that names the caller by account type and id and the target
 * by fid and device id, with a request id; decode fills each property from its numbered field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryRecordTaskRequestModel : Decodable {
    /**
     * 用户类型
     */
        @FieldIndex(1)
        var accountType: Int? = null

    /**
     * 账号 ID
     */
        @FieldIndex(2)
        var accountId: String? = null

        @FieldIndex(3)
        var fid: Long? = null

    /**
     * 设备 ID
     */
        @FieldIndex(4)
        var deviceId: Long? = null

    /**
     * 请求 ID
     */
        @FieldIndex(5)
        var requestId: String? = null

        /**
         * fid and deviceId need Long values and accountType needs an Int, so a value of another
         * boxed numeric type fails its cast.
         */
        override fun decode(idx: Int, value: Any?) {
                when (idx) {
                        1 -> accountType = value as Int
                        2 -> accountId = value as String
                        3 -> fid = value as Long
                        4 -> deviceId = value as Long
                        5 -> requestId = value as String
                                        }
                                }

}
