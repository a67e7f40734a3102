/*
 * Receives upload progress, then either a success result or a failure code and message.
 */
package com.obtaren.qwnote.quabezo.file

interface QuabezoFileUploadCallback {
    /** 上传进度回调 */
    fun onProgress(progress: Int)
    /** 上传成功回调 */
    fun onSuccess(result: QuabezoFileUploadResult)
    /** 上传失败回调 */
    fun onFailure(code: String, message: String)
}
