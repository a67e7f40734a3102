/*
 * Listener for one upload; only onProgress has a no-op default.
 */
package com.obtaren.qwnote.rpc.upload

interface LiteRpcFileUploadCallback {
    fun onProgress(progress: Int) {}

    fun onSuccess(mediaId: String)

    fun onFailure(code: String, message: String)
}
