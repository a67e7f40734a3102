package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO

/** 文件上传完成后的结果（包含 fileDTO 和完整的对象存储信息） */
data class QuabezoFileUploadResult(
    /** 对象存储任务 ID */
    val taskId: String,
    /** 存储桶名称 */
    val bucketName: String,
    /** 对象存储 objectName */
    val objectName: String,
    val fileDTO: FileDTO,
    /** 附带文件上传得到的 objectName */
    val sidecarObjectNames: Map<String, String> = emptyMap(),
)
