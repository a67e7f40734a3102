/*
 * Decoded request to update a recording task, chosen by account, fid and device id. It carries the
 * state, state code, string maps, request id, timestamp and a LocationDTO, and decode fills each
 * property from its numbered field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateRecordTaskRequestModel : Decodable {
        @FieldIndex(1)
        var accountType: Int? = null

        @FieldIndex(2)
        var accountId: String? = null

        /**
         * fid and deviceId, like timestamp at index 9, must be Long, so an Int value fails the
         * cast.
         */
        @FieldIndex(3)
        var fid: Long? = null

        @FieldIndex(4)
        var deviceId: Long? = null

        @FieldIndex(5)
        var state: Int? = null

        @FieldIndex(6)
        var stateCode: Int? = null

        @FieldIndex(7)
        var updateParams: kotlin.collections.Map<String, String>? = null

        @FieldIndex(8)
        var requestId: String? = null

        @FieldIndex(9)
        var timestamp: Long? = null

        @FieldIndex(10)
        var attributes: kotlin.collections.Map<String, String>? = null

    /**
         * 地点
         */
        @FieldIndex(11)
        var location: LocationDTO? = null

        /**
         * Indexes 1 to 11 follow declaration order, and other indexes are ignored and leave the
         * properties as they were.
         */
        override fun decode(idx: Int, value: Any?) {
                when (idx) {
                        1 -> accountType = value as Int
                      2 -> accountId = value as String
                      3 -> fid = value as Long
                      4 -> deviceId = value as Long
                      5 -> state = value as Int
                      6 -> stateCode = value as Int
                      // Only the Map type is checked here, and key and value types are not
                      // verified.
                      7 -> updateParams = value as kotlin.collections.Map<String, String>
                      8 -> requestId = value as String
                      9 -> timestamp = value as Long
                      10 -> attributes = value as kotlin.collections.Map<String, String>
                      11 -> location = value as LocationDTO

                                        }
                                }

}
