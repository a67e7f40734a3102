/*
 * Listener told of a run's start, its progress percent, its completion, or a failure with code and
 * message.
 */
package com.obtaren.qwnote.sdk.openapi

interface QNOtaCallback {
    fun onStarted()

    fun onProgress(percent: Int)

    fun onCompleted()

    fun onFailed(code: String, message: String)
}
