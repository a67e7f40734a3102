/*
 * Receives an upload's progress and then either a success result or a failure code and message.
 */
package com.obtaren.qwnote.paas.upload

interface MinutesUploadCallback {
    fun onProgress(progress: Int)

    fun onSuccess(result: MinutesUploadResult)

    fun onFailure(code: String, message: String)
}
