/*
 * Receives export progress, the result path or an error; onStarted is optional.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoFileExportListener {
    fun onStarted() {}
    fun onProgress(percent: Int, message: String)
    fun onSuccess(filePath: String)
    fun onError(code: String, message: String)
}
