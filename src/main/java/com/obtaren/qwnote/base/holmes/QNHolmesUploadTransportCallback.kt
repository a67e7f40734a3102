/*
 * Events a transport emits; progress is clamped to 0–100 before reaching callers.
 */
package com.obtaren.qwnote.base.holmes

interface QNHolmesUploadTransportCallback {
    fun onProgress(progress: Int)
    fun onSuccess(logId: String, objectKey: String)
    fun onFailure(code: String, message: String)
}
