/*
 * Decodable model holding one OssUploadInfoDTO at index 1. Other indices are ignored.
 */
package com.obtaren.qwnote.rpc.upload

import app.codec.Decodable
import app.codec.FieldIndex
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.OssUploadInfoDTO

class RequestCommonFileUploadResultModel : Decodable {
    @FieldIndex(1)
    var ossUploadInfo: OssUploadInfoDTO? = null

    override fun decode(index: Int, value: Any?) {
        when (index) {
            // The value must already be an OssUploadInfoDTO or null, or the cast throws.
            1 -> ossUploadInfo = value as OssUploadInfoDTO?
        }
    }
}
