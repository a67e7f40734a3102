/*
 * Upload listener: progress is optional, while success and failure must be handled.
 */
package com.obtaren.qwnote.base.holmes

interface QNHolmesUploadCallback {
    fun onProgress(progress: Int) = Unit
    fun onSuccess(result: QNHolmesUploadResult)
    fun onFailure(error: QNHolmesUploadError)
}
