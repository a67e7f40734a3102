/*
 * Reports the start of a merge, its progress, the merged file or an error code.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoFileMergeListener {
    fun onStarted()
    fun onProgress(percent: Int, message: String)
    fun onSuccess(file: QuabezoMergedFile)
    fun onError(code: String, message: String)
}
