/*
 * Decoded upload credentials and target location for object storage, filled one field at a time by
 * decode; the class only stores them and neither checks nor refreshes them.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class OssUploadInfoDTO : Decodable {
        @FieldIndex(1)
        var accessKeyId: String? = null

        @FieldIndex(2)
        var accessKeySecret: String? = null

        @FieldIndex(3)
        var securityToken: String? = null

        @FieldIndex(4)
        var endpoint: String? = null

        @FieldIndex(5)
        var region: String? = null

        /**
         * Only a boxed Long is accepted here, so an Int value from the decoder would fail the cast
         * in decode.
         */
        @FieldIndex(6)
        var expiration: Long? = null

        @FieldIndex(7)
        var bucket: String? = null

        @FieldIndex(8)
        var fileName: String? = null

        /**
         * Indexes 1 to 8 map in declaration order, and any other index is silently ignored.
         */
        override fun decode(idx: Int, value: Any?) {
                when (idx) {
                        1 -> accessKeyId = value as String
                        2 -> accessKeySecret = value as String
                        3 -> securityToken = value as String
                        4 -> endpoint = value as String
                        5 -> region = value as String
                        6 -> expiration = value as Long
                        7 -> bucket = value as String
                        8 -> fileName = value as String
                }
        }

}
