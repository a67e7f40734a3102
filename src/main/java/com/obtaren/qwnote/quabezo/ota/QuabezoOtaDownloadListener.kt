/*
 * Receives a package download's percentage, then either the file or a failure message.
 */
package com.obtaren.qwnote.quabezo.ota

import java.io.File

interface QuabezoOtaDownloadListener {
    fun onProgress(percent: Int)

    fun onSuccess(file: File)

    fun onFailure(message: String)
}
