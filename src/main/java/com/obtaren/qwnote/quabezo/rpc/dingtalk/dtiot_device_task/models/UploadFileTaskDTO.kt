/*
 * Decoded file-upload task that pairs a DeviceTaskDTO with a space id, file ids and its own
 * object-storage upload credentials; decode stores each from its numbered field.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models

import app.codec.Decodable
import app.codec.FieldIndex

class UploadFileTaskDTO : Decodable {
    /**
     * 设备任务
     */
        @FieldIndex(1)
        var deviceTask: DeviceTaskDTO? = null

    /**
     * 空间 ID
     */
        @FieldIndex(2)
        var spaceId: kotlin.String? = null

    /**
     * 文件 ID 列表
     */
        @FieldIndex(3)
        var fileIds: List<kotlin.String>? = null

    /**
     * 专属OSS 上传凭证
     */
        @FieldIndex(4)
        var exclusiveOssUploadInfo: OssUploadInfoDTO? = null

    override fun decode(idx: Int, value: Any?) {
        when(idx){
               1 -> deviceTask = value as DeviceTaskDTO
               2 -> spaceId = value as String
               // The List cast checks only the List type, so ids that are not Strings surface only
               // when the elements are read.
               3 -> fileIds = value as List<String>
               4 -> exclusiveOssUploadInfo = value as OssUploadInfoDTO
                 }
        }
}
