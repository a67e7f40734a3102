/*
 * Follows a clip job through start, progress with blank ranges, result or error.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoClipListener {
    fun onStarted()

    fun onProgress(progress: Int, blankRanges: List<Long>)

    fun onSuccess(result: QuabezoClipResult)

    fun onError(code: String, message: String)
}
