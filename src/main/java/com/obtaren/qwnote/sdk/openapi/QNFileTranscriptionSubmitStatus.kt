/*
 * Submission state of a local file as returned by QNDeviceSDK.getFileTranscriptionSubmitStatus.
 */
package com.obtaren.qwnote.sdk.openapi

/** 本地文件是否已提交转写的状态。 */
enum class QNFileTranscriptionSubmitStatus {
    NONE,
    SUBMITTING,
    SUBMITTED,
    SUBMIT_FAILED,
}
