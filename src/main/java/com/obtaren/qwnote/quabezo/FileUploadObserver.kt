/*
 * Notified when one device file moves to another FileUploadState.
 */
package com.obtaren.qwnote.quabezo

interface FileUploadObserver {
    fun onFileUploadStateChange(file: QuabezoFileIdentity, state: FileUploadState)
}
