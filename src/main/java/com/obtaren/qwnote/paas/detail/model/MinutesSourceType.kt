/*
 * Lists where a minutes record came from: the A1 device, stored locally or in the cloud, an app
 * recording, or an uploaded file.
 */
package com.obtaren.qwnote.paas.detail.model

enum class MinutesSourceType {
    /** 手写机-本地 */
    A1_LOCAL,
    /** 手写机-云端 */
    A1_CLOUD,
    /** App录音 */
    APP_RECORDING,
    /** 上传文件 */
    IMPORTED_AUDIO
}
