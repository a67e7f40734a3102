/*
 * Fetches a package from a URL into a file, and the download can be cancelled.
 */
package com.obtaren.qwnote.quabezo.ota

import java.io.File

interface QuabezoOtaPackageDownloader {
    fun download(url: String, destination: File, listener: QuabezoOtaDownloadListener)

    fun cancel()
}
