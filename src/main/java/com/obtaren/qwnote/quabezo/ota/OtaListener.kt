/*
 * Callbacks that report an OTA transfer's progress and speed, its success, or its failure.
 */
package com.obtaren.qwnote.quabezo.ota

interface OtaListener {
    fun onProgress(percent: Int, speedBytesPerSec: Int)
    fun onSuccess()
    fun onError(code: String, msg: String)
}
