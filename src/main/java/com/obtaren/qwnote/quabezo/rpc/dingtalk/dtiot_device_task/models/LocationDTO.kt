/*
 * Decoded place description: decode assigns each incoming value to the property whose @FieldIndex
 * matches its index and ignores any other index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class LocationDTO : Decodable {
    /**
     * 地点名
     */
        @FieldIndex(1)
        var title: String? = null
    /**
     * 描述
     */
        @FieldIndex(2)
        var desc: String? = null
    /**
     * 地点经度
     */
        @FieldIndex(3)
        var longitude: String? = null
    /**
     * 地点纬度
     */
        @FieldIndex(4)
        var latitude: String? = null

        /**
         * Every property is cast to a non-null String, so a null value arriving for a known index
         * throws instead of clearing the field.
         */
        override fun decode(idx: Int, value: Any?) {
                when (idx) {
                        1 -> title = value as String
                        2 -> desc = value as String
                        3 -> longitude = value as String
                        4 -> latitude = value as String
                                        }
                                }

}
